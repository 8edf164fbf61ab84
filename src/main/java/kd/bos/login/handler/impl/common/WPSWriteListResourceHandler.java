/*
 * Lets attachment callbacks from WPS v3 and OnlyOffice servers through the login chain only when
 * the caller's address is on a configured list. isMatch picks requests by URI path. doHandle may
 * first switch the thread's RequestContext to a guest context for the account named in the
 * X-User-Query header, for WPS v3 paths only. It then compares the server addresses from the
 * bos_fileserverconfig public parameters with the caller's addresses. A match calls doForward;
 * otherwise the context saved at the start is restored.
 */
package kd.bos.login.handler.impl.common;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * wps回调白名单请求
 *
 */
public class WPSWriteListResourceHandler extends AbstractLoginHandler {

    public WPSWriteListResourceHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        return context.getRequestURI().contains("/attachment/v1/3rd/file/onlyoffice") ||
                context.getRequestURI().contains("/attachment/v3/3rd/");
    }

    @Override
    protected void doHandle() throws Exception {
        // Saved before any switch so the else branch below can put it back.
        RequestContext callerContext = RequestContext.get();
        //针对wps v3 设置环境信息
        if (context.getRequestURI().contains("/attachment/v3/3rd/")) {
            String accountIdByWps = getIdentifyParam(context.getRequestWrapper());
            // A guest context is built only for a nonblank id that differs from the current
            // account; the same account keeps its existing context.
            if (StringUtils.isNotBlank(accountIdByWps) &&
                    !RequestContext.get().getAccountId().equals(accountIdByWps)) {
                logger.info("accountIdByWps=>" + accountIdByWps);
                Account account = AccountUtils.getAccountById(accountIdByWps);
                LoginUtils.createGuestRequestContext(context.getRequestWrapper(), account);
            }
        }
        IParameterReaderService parameterReaderService = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> params = parameterReaderService.loadPublicParameterFromCache("bos_fileserverconfig");
        String wpsv3serveraddress = (String) params.get("wpsv3serveraddress");
        String onlyofficedeployaddress = (String) params.get("onlyofficedeployaddress");
        String remoteHost = NetAddressUtils.getRemoteHost(context.getRequestWrapper());
        String[] ips = remoteHost.split(",");
        List<String> ipList = Arrays.asList(ips);
        if (isForWpsV3(wpsv3serveraddress, ipList) || isForOnlyoffice(onlyofficedeployaddress, ipList)) {
            doForward();
        } else {
            // 不是wps/onlyoffice服务器的请求，不保留切换的环境
            RequestContext.set(callerContext);
        }
    }

    /**
     * 从请求头X-User-Query中解析accountId
     */
    private static String getIdentifyParam(HttpServletRequest request) {
        String identifyParam = request.getHeader("X-User-Query");
        logger.info("wps v3 get custom param is:" + identifyParam);
        String accountId = "";
        if (kd.bos.login.utils.StringUtils.isNotEmpty(identifyParam)) {
            // For "accountId=123&x=1", each pair is split on "=", and only pairs with exactly two
            // parts count. A later accountId pair overrides an earlier one, and an empty string is
            // returned when none is present.
            String[] params = identifyParam.split("&");
            for (String param : params) {
                String[] kv = param.split("=");
                if (kv.length == 2 && kv[0].equals("accountId")) {
                    accountId = kv[1];
                }
            }
        }
        return accountId;
    }

    private boolean isForWpsV3(String wpsv3serveraddress, List<String> ips) {
        return ipHandleFilter(wpsv3serveraddress, ips);
    }

    private boolean isForOnlyoffice(String onlyofficedeployaddress, List<String> ips) {
        return ipHandleFilter(onlyofficedeployaddress, ips);
    }

    private boolean ipHandleFilter(String address, List<String> ips) {
        // A blank address means that server type is not configured, so no caller can match it.
        if (StringUtils.isBlank(address)) {
            return false;
        }
        String[] hosts = address.split(",");
        for (String host : hosts) {
            // True as soon as any configured host equals any of the caller's addresses.
            if (ips.contains(host)) {
                return true;
            }
        }
        return false;
    }
}
