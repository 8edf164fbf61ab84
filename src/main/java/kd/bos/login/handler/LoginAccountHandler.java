/*
 * For tenants that use account sessions, resolves the login account from the request before login
 * continues. An "excelpreview" path carries the account code as the segment after it, so the
 * request is wrapped to hide that segment from the URI and URL and to return it as the "kdcdc"
 * parameter. If LoginUtils.isAccountBoolean reports the account, a no-account message and status
 * are written and the original request is returned. Otherwise the possibly wrapped request is
 * returned for the rest of the chain.
 */
package kd.bos.login.handler;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.SessionKeys;
import kd.bos.util.RevProxyUtil;

public class LoginAccountHandler
{
  public HttpServletRequest handle(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    String tenantCode = RevProxyUtil.getTenantCode(request);
    boolean multiAccount = SessionKeys.isAccountSession(tenantCode);
    // Tenants without account sessions skip all account handling.
    if (!multiAccount) {
      return request;
    }
    String requestURI = request.getRequestURI();
    String contextPath = request.getContextPath();
    String mappingPath = contextPath + "/" + "excelpreview";
    Object targetRequest = request;

    // For context "/ierp" and URI "/ierp/excelpreview/acc1/file/x" the remainder is "acc1/file/x"
    // and the code becomes "acc1".
    if (requestURI.startsWith(mappingPath))
    {
      requestURI = requestURI.substring(mappingPath
        .length() + 1);
      String kdcdc = requestURI.substring(0, requestURI
        .indexOf("/"));
      targetRequest = new LoginHttpServletRequestWrapper(request, kdcdc);
    }

    LoginAccount loginAccount = LoginAccountFactory.createInstanceByPostRequest((HttpServletRequest)targetRequest, response, Optional.empty());
    if (LoginUtils.isAccountBoolean((HttpServletRequest)targetRequest, loginAccount)) {
      LoginUtils.showNoAccountMsg((HttpServletRequest)targetRequest, response);
      // The original, unwrapped request is returned here, after the message and status have been
      // written.
      response.setStatus(40401);
      return request;
    }
    return (HttpServletRequest)targetRequest;
  }

  public static class LoginHttpServletRequestWrapper
    extends HttpServletRequestWrapper
  {
    private String kdcdc;

    public LoginHttpServletRequestWrapper(HttpServletRequest request, String kdcdc)
    {
      super(request);
      this.kdcdc = kdcdc;
    }

    private String getReplace() {
      String replace = "/" + this.kdcdc;
      return replace;
    }

    public String getRequestURI()
    {
      HttpServletRequest request = (HttpServletRequest)getRequest();
      if (StringUtils.isEmpty(this.kdcdc)) {
        return request.getRequestURI();
      }
      String requestURI = request.getRequestURI();
      String replace = getReplace();
      // Every occurrence of "/" plus the code is removed, e.g. "/acc1".
      return requestURI.replace(replace, "");
    }

    public StringBuffer getRequestURL()
    {
      HttpServletRequest request = (HttpServletRequest)getRequest();
      if (StringUtils.isEmpty(this.kdcdc)) {
        return request.getRequestURL();
      }
      StringBuffer requestURL = request.getRequestURL();
      String replace = getReplace();
      // Only the first occurrence in the URL is deleted, and the buffer returned by the wrapped
      // request is changed in place.
      int strartIndex = requestURL.indexOf(replace);
      return requestURL.delete(strartIndex, strartIndex + 
        replace.length());
    }

    @Override
    public String getParameter(String name)
    {
      // The code from the path overrides any kdcdc query parameter.
      if ("kdcdc".equals(name)) {
        return this.kdcdc;
      }
      return super.getParameter(name);
    }
  }
}
