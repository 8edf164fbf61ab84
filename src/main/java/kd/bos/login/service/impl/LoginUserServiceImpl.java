/*
 * Updates user records in the bos_user entity and builds one-time guest links. resetUserPassword
 * and activeUser each load a user by id, change a few fields and save the record back. Both return
 * false when the input or the user is missing. getAppTypeFromSession maps the session's apptype
 * attribute to an AppType. buildSecureGuestUrl appends a fresh guest code to a URL and caches the
 * parameters tied to that code for the requested lifetime.
 */
package kd.bos.login.service.impl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.ILoginUserService;
import kd.bos.login.service.dto.AppType;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.login.service.dto.LoginUserDTO;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName LoginUserServiceImpl
 */
public class LoginUserServiceImpl implements ILoginUserService {
  private static final String BOS_USER = "bos_user";
  private static final String ACCOUNT_ID_PARAM = "accountId=";

  public boolean resetUserPassword(LoginUserDTO loginUserDTO) {
    if (ObjectUtils.isEmpty(loginUserDTO) || ObjectUtils.isEmpty(loginUserDTO.getUserId())) {
      return false;
    }
    DynamicObject user = BusinessDataServiceHelper.loadSingle(loginUserDTO.getUserId(), BOS_USER);
    if (ObjectUtils.isEmpty(user)) {
      return false;
    }
    // The password is stored exactly as supplied in the DTO; the effective date is set to now, and
    // the lock flag and error count are reset.
    user.set("password", loginUserDTO.getPassword());
    user.set("psweffectivedate", new Timestamp((new Date()).getTime()));
    // Password history is overwritten only when a non-blank value is given, so a reset without
    // history keeps the stored entry.
    if (StringUtils.isNotBlank(loginUserDTO.getPasswordHis())) {
      user.set("pswhisstr", loginUserDTO.getPasswordHis());
    }
    user.set("islocked", "0");
    user.set("errcount", Integer.valueOf(0));
    SaveServiceHelper.save(new DynamicObject[] {user});
    return true;
  }

  public boolean activeUser(Account currentCenter, LoginUserDTO loginUserDTO) {
    if (ObjectUtils.isEmpty(loginUserDTO) || ObjectUtils.isEmpty(loginUserDTO.getUserId())) {
      return false;
    }
    DynamicObject user = BusinessDataServiceHelper.loadSingle(loginUserDTO.getUserId(), BOS_USER);
    if (ObjectUtils.isEmpty(user)) {
      return false;
    }
    // Activation records the DTO's uid on the user and sets isactived to "1"; no other field
    // changes.
    user.set("fuid", loginUserDTO.getUid());
    user.set("isactived", "1");
    SaveServiceHelper.save(new DynamicObject[] {user});
    return true;
  }

  public AppType getAppTypeFromSession(String sessionId) {
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
    String appType = sessionDAO.getAttribute("apptype");
    return AppType.fromTypeName(appType);
  }

  public String buildSecureGuestUrl(BuildSecureUrlParam params) {
    String code = "guest_" + kd.bos.util.StringUtils.randomWord(32);
    String url = params.getUrl();
    // A blank URL is returned unchanged and nothing is cached.
    if (StringUtils.isBlank(url)) {
      return url;
    }
    StringBuilder addition = new StringBuilder();
    // RevProxyUtil chooses the separator that joins kd_auth_code to the existing URL.
    addition.append(url).append(RevProxyUtil.getHttpParamCollectFlag(url));
    addition.append("kd_auth_code").append("=").append(code);
    // accountId from the current RequestContext is added only when the URL does not already
    // contain accountId=, so an account already in the link is kept.
    if (StringUtils.isNotEmpty(url) && !url.trim().contains("accountId=")) {
      addition.append("&").append("accountId=").append(RequestContext.get().getAccountId());
    }
    Map<String, String> map = new HashMap<>(8);
    map.put("paramName", params.getParamName());
    map.put("paramValue", params.getParamValue());
    map.put("allowUseTimes", params.getAllowUseTimes() + "");
    long currentTimestamp = System.currentTimeMillis();
    // expireTime is in seconds; e.g. 600 gives a timestamp 600,000 ms ahead. The product is formed
    // in int arithmetic, so values must stay at or below 2,147,483 seconds.
    long futureTimestamp = currentTimestamp + (params.getExpireTime().intValue() * 1000);
    map.put("expireTimeStamp", futureTimestamp + "");
    // The map is stored in the kd_auth_code_map cache under the code, with the same lifetime in
    // seconds as its expiry entry and alongside the allowed use count.
    CacheLoginData.setAttributes("kd_auth_code_map", code, map, params.getExpireTime().intValue());
    return addition.toString();
  }

}
