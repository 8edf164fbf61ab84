/*
 * Keeps users on the right portal. In license mode types 2 and 4 the new portal is forced.
 * Otherwise it needs both the system switch and the user's personal setting, read after a request
 * context is created from the client session. A redirect to home_page or pc_main_console happens
 * only when the requested formId differs from the right one.
 */
package kd.bos.login.handler.impl.verify;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContextCreator;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.service.NewPortalService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.util.RevProxyUtil;

/**
 * 新门户与旧门户切换
 */
public class NewPortalHandler extends AbstractLoginVerifyHandler {
    private static final String HOME_PAGE = "home_page";
    private static final String PC_MAIN_CONSOLE = "pc_main_console";

    private static List<String> portalPage = Arrays.asList(HOME_PAGE, PC_MAIN_CONSOLE);

    public NewPortalHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean doMatch() {
        HttpServletRequest request = context.getRequestWrapper();
        return NewPortalService.isMatch(request);
    }

    @Override
    protected void doHandle() throws Exception {
        HttpServletRequest request = context.getRequestWrapper();
        boolean isNewPortal;
        if (isGalaxyMode()) {
            isNewPortal = true;
        } else {
            SessionInfo sessionInfo = LoginUtils.getSessinInfoBySessionId(getClientSession());
            //创建请求上下文，供后续的服务调用使用
            RequestContextCreator.create(context.getRequestWrapper(), getClientSession(), sessionInfo);
            // The session's user id is parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException.
            Long userId = Long.valueOf(sessionInfo.getUserId());
            String accountId = sessionInfo.getAccountId();
            boolean personsetting = NewPortalService.isPersonalSettingNewPortal(userId, accountId);
            logger.info(String.format("NewPortalHandler--userId:%s, accountId:%s, personsetting:%s,", userId, accountId, personsetting));
            // Both must hold. With the system switch off, the personal setting is ignored and the
            // old portal applies.
            isNewPortal = ParameterService.enableNewPortal() && personsetting;
        }
        String form = getFormIdByRequest(request);
        // For example, on the new portal, formId=pc_main_console redirects to home_page, while
        // formId=home_page ends with no response. A missing formId is null, matches neither form,
        // and so always redirects.
        if (isNewPortal && !HOME_PAGE.equals(form)) {
            redirect(HOME_PAGE, request);
            doResponse();
        } else if (!isNewPortal && !PC_MAIN_CONSOLE.equals(form)) {
            redirect(PC_MAIN_CONSOLE, request);
            doResponse();
        }
    }

    private void redirect(String form, HttpServletRequest request) throws Exception {
        String url = "?formId=" + form;
        String params = LoginUtils.builderParamter(request);
        // The target is context path, then "?formId=", then the form, then the parameter string
        // from LoginUtils.builderParamter.
        url = RevProxyUtil.getURLContextPath(request) + url + params;
        HttpServletResponse response = context.getResponseWrapper();
        response.sendRedirect(url);
    }

    private static String getFormIdByRequest(HttpServletRequest request) {
        return request.getParameter("formId");
    }

    private static boolean isGalaxyMode() {
        int modelType = LicenseServiceHelper.getModeType();
        // Only mode types 2 and 4 force the new portal; any other value takes the settings path.
        return modelType == 2 || modelType == 4;
    }

}
