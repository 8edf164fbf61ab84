/*
 * Wraps an incoming servlet request for the login flow and answers questions about it: which login
 * type applies, which app id it carries, and whether it is a WSDL, web-service, ajax or .do
 * request. getRequestWrapper is the entry point. It sets UTF-8, wraps non-multipart POST bodies,
 * builds an instance over the resulting request and stores the computed LoginType as the
 * "LoginType" request attribute. Every instance method reads only the request given to the
 * constructor, so answers come through whichever wrapper was chosen.
 */
package kd.bos.login.handler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.login.http.KDFlyHttpServletRequestWrapper;
import kd.bos.login.http.KDHttpServletRequestWrapper;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 请求解析包装类
 */
public class RequestWrapperAnalysis {

    /**
     * Used only to log a failure of the parameter pre-read in getRequestWrapper.
     */
    private static Log logger = LogFactory.getLog(RequestWrapperAnalysis.class);

    private static final String HCODE_TICKET = "ticket";
    private static final String QING_LAPP_ENTRANCE_DO = "/qing/lappEntrance.do";
    /**
     * Tenant-scoped property keys read in isNeedWsdl. The list key holds a JSON array of URI
     * fragments; the pattern key holds a regex that is consulted only when the list is empty.
     */
    private static final String WSDL_WHITE_LIST = "bos.svc.login.wsdl.white";//wsdl白名单配置项
    private static final String WSDL_WHITE_PATTERN = "bos.svc.login.wsdl.pattern";//wsdl白名单正则配置项
    private static final String AJAX_HEADER = "ajax";
    private static final String XML_HTTP_REQUEST = "XMLHttpRequest";
    private static final String APP_SYS = "sys";
    private static final String ACCOUNT_ID = "accountId";

    /**
     * kd登录请求体
     */
    private HttpServletRequest requestWrapper;

    /**
     * 使用登录请求体初始化
     * @param requestWrapper
     */
    public RequestWrapperAnalysis(HttpServletRequest requestWrapper) {
        this.requestWrapper = requestWrapper;
    }

    /**
     * 创建请求解析实例
     * @param requestWrapper
     * @return
     */
    public static RequestWrapperAnalysis getInstance(HttpServletRequest requestWrapper) {
        return new RequestWrapperAnalysis(requestWrapper);
    }

    /**
     * 获取请求解析的包装类【HttpServletRequest】
     * @param servletRequestOld
     * @return
     * @throws IOException
     */
    public static HttpServletRequest getRequestWrapper(ServletRequest servletRequestOld) throws IOException {
        HttpServletRequest request = (HttpServletRequest)servletRequestOld;
        // Set before any parameter read, because the servlet container fixes the parameter
        // decoding at the first read.
        request.setCharacterEncoding("UTF-8");
        //非表单上传的post请求需要包装请求体
        if ("post".equalsIgnoreCase(request.getMethod()) && !LoginUtils.isMultipart(request)) {
            // Reading a parameter makes the container parse a form-encoded POST body before it is
            // wrapped. A failure here is only logged, so wrapping still goes ahead.
            try {
                //包装前先解析一次请求参数
                request.getParameter(ACCOUNT_ID);
            } catch (Exception e) {
                logger.error(e);
            }
            //判断请求头是否要求保留原始请求体
            if ("original".equalsIgnoreCase(request.getHeader("kd-transfer-encoding"))) {
                request = new KDFlyHttpServletRequestWrapper(request);
            } else {
                request = new KDHttpServletRequestWrapper(request);
            }
        }

        // Built on the possibly wrapped request, so getLoginType reads the ticket and app id
        // through the wrapper.
        RequestWrapperAnalysis analysis = getInstance(request);
        //获取登录类型
        request.setAttribute("LoginType", analysis.getLoginType());
        // The encoding is set before the parameter read above and again on the final request.
        request.setCharacterEncoding("UTF-8");
        return request;
    }

    /**
     * Lookup order is client_id, then appid, then appId; the first non-empty value wins. If all
     * are empty, the result of the appId lookup is returned.
     */
    public String getAPPId(){
        String appId = requestWrapper.getParameter("client_id");
        if (StringUtils.isEmpty(appId)) {
            appId = requestWrapper.getParameter("appid");
            if (StringUtils.isEmpty(appId)) {
                appId = requestWrapper.getParameter("appId");
            }
        }
        return appId;
    }

    public String getRequestURI(){
        return requestWrapper.getRequestURI();
    }

    public String getCloudTicket(){
        return requestWrapper.getParameter(HCODE_TICKET);
    }
    public String getContextPath() {
        return requestWrapper.getServletContext().getContextPath();
    }
    public String getRealUrl() {
        // Strips the context path by its length. For example, context "/ierp" and URI
        // "/ierp/login.do" give "/login.do"; with an empty context path the whole URI is returned.
        return requestWrapper.getRequestURI().substring(this.getContextPath().length());
    }
    public String getYzjSharePathKey() {
        return requestWrapper.getParameter("ierpanchor");
    }
    public String getAiLoginType() {
        return requestWrapper.getParameter("aiLoginType");
    }
    /**
     * 获取登录类型【云之家、独立部署和移动端】
     * 系统属性login.type为STANDALONE时为独立部署
     * 移动入口且带有ticket时为移动端
     * @return
     */
    public LoginType getLoginType() {
        // A second instance over the same request, so it gives the same answers as this instance.
        RequestWrapperAnalysis analysis = RequestWrapperAnalysis.getInstance(requestWrapper);
        //默认云之家
        LoginType loginType = LoginType.YUNZHIJIA;
        // The default is YUNZHIJIA; a login.type system property equal to STANDALONE (any case)
        // switches it, and the mobile check below can override either.
        String loginTypeByMC = System.getProperty("login.type");
        if ("STANDALONE".equalsIgnoreCase(loginTypeByMC)) {
            loginType = LoginType.STANDALONE;
        }
        //移动应用入口
        String path = analysis.getRequestURI();
        // /mobile.html is matched case-insensitively, while the Qing entrance path is matched
        // as-is. For example, "/ierp/Mobile.html?ticket=abc" yields MOBILE; the same path without
        // a ticket keeps the earlier type.
        if (path.toLowerCase(Locale.ENGLISH).contains("/mobile.html") || path.contains(QING_LAPP_ENTRANCE_DO) || StringUtils.isNotEmpty(analysis.getAPPId())) {
            if (!StringUtils.isEmpty(analysis.getCloudTicket())) {
                loginType = LoginType.MOBILE;
            }
        }
        return loginType;
    }

    /**
     * 判断是否为wsdl请求
     * @return
     */
    public boolean isNeedWsdl() {
        String requestURI = getRequestURI();
        String queryS = requestWrapper.getQueryString();
        // Only a query equal to "wsdl" or one containing "wsdl=" enters the checks, such as
        // "?wsdl" or "?a=1&wsdl=x".
        if (StringUtils.isNotEmpty(queryS) && (queryS.equals("wsdl") || queryS.contains("wsdl="))) {
            String wsdlWitheListStr = SystemPropertyUtils.getProptyByTenant(WSDL_WHITE_LIST, RevProxyUtil.getTenantId(requestWrapper));
            String wsdlWhitePattern = SystemPropertyUtils.getProptyByTenant(WSDL_WHITE_PATTERN, RevProxyUtil.getTenantId(requestWrapper));
            //kws与kapi v2接口的GET wsdl请求直接放行
            if ("get".equalsIgnoreCase(requestWrapper.getMethod()) && (requestURI.contains("/kws/") || requestURI.contains("/kapi/v2/")) && queryS.startsWith("wsdl")) {
                return true;
            }

            // True if any list entry occurs inside the URI; otherwise true only if the URI equals
            // the raw property string. Pattern.matches must match the whole URI.
            if (StringUtils.isNotEmpty(wsdlWitheListStr)) {
                List<String> wsdlWitheList = SerializationUtils.fromJsonStringToList(wsdlWitheListStr,String.class);
                for (String wsdlWitheName : wsdlWitheList) {
                    if (requestURI.contains(wsdlWitheName)) {
                        return true;
                    }
                }
                return requestURI.equals(wsdlWitheListStr);
            } else if (StringUtils.isNotEmpty(wsdlWhitePattern)) {
                return Pattern.matches(wsdlWhitePattern, requestURI);
            }
        }
        // Reached when the query is not WSDL-like or neither property is set; a URI ending in
        // "/kws/" is accepted either way.
        if (requestURI.endsWith("/kws/")) {
            return true;
        }
        return false;
    }

    /**
     * 请求路径中是否包含该路由
     * @return
     */
    public boolean isWebService() {
        // Checks the servlet path, which excludes the context path.
        return requestWrapper.getServletPath().contains("/kws");
    }

    /**
     * 是否为ajax请求
     * @return
     */
    public boolean isAjax() {
        boolean returnAjax = false;
        String requestType = requestWrapper.getHeader("x-requested-with");
        String isAjax = requestWrapper.getHeader(AJAX_HEADER);
        // True when X-Requested-With is XMLHttpRequest or the ajax header is "true", both compared
        // case-insensitively.
        if (XML_HTTP_REQUEST.equalsIgnoreCase(requestType) || "true".equalsIgnoreCase(isAjax)) {
            returnAjax = true;
        }
        return returnAjax;
    }

    /**
     * 判断是否为.do请求
     * @return
     */
    public boolean isDo() {
        // Matches ".do" anywhere in the URI, not only as a suffix.
        return requestWrapper.getRequestURI().contains(".do");
    }


}
