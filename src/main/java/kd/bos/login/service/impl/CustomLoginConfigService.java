/*
 * Loads login-page configuration for the current request by forwarding it to the "bos"
 * IExtLoginConfigService through DispatchServiceHelper. getLoginConfigServiceData first resolves
 * the account from the tenant code and the accountId parameter, then sends that account's language
 * numbers with the request parameters. getLoginConfigExtData sends only a fixed key and the type.
 * The one-argument overloads use the type "bizextplugin". A KDException is logged and the empty
 * map is returned instead; other exceptions are not caught here.
 */
package kd.bos.login.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.Language;
import kd.bos.login.service.ICustomLoginConfigService;
import kd.bos.login.service.dto.CustomLoginParams;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.RevProxyUtil;

public class CustomLoginConfigService implements ICustomLoginConfigService {
    private static Log logger = LogFactory.getLog(CustomLoginConfigService.class);

    @Override
    public Map<String, Object> getLoginConfigServiceData(HttpServletRequest request, String type) {
        Map<String, Object> map = new HashMap<>();
        try {
            String tenantId = RevProxyUtil.getTenantCode(request);
            String accountIdParameter = request.getParameter("accountId");
            // The raw accountId parameter, possibly null, is resolved against the tenant by
            // AccountUtils.getCorrectAccount. The raw value, not the resolved account's id, is
            // what goes into loginParams below.
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            List<Language> languages = LoginUtils.getAllLanguagesByAccount(currentCenter);
            List<String> numList = languages.stream().map(Language::getNumber).collect(Collectors.toList());
            CustomLoginParams loginParams = new CustomLoginParams();
            loginParams.setLangList(numList);
            loginParams.initRequestParams(request);
            loginParams.setType(type);
            loginParams.setAccountId(accountIdParameter);
            // The dispatched call's result is cast unchecked and replaces the empty map. If the
            // call throws KDException, the empty map from above is returned.
            map = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos", "IExtLoginConfigService", "getLoginConfigServiceData", new Object[]{loginParams, ""});
        } catch (KDException e) {
            logger.error("getLoginConfigService error", e);
        }
        return map;
    }

    @Override
    public Map<String, Object> getLoginConfigServiceData(HttpServletRequest request) {
        return getLoginConfigServiceData(request, "bizextplugin");
    }

    @Override
    public Map<String, Object> getLoginConfigExtData(HttpServletRequest request, String type) {
        Map<String, Object> map = new HashMap<>();
        try {
            // The request is not used here; the dispatched call gets only the fixed parameter key
            // and the type.
            map = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos", "IExtLoginConfigService",
                    "getExtData",
                    new Object[]{"BOS_SVC_LOGIN_PAGE_PARAM", type});
        } catch (KDException e) {
            logger.error("getExtData error", e);
        }
        return map;
    }

    @Override
    public Map<String, Object> getLoginConfigExtData(HttpServletRequest request) {
        return getLoginConfigExtData(request, "bizextplugin");
    }
}
