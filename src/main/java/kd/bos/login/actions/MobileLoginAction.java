/*
 * Serves the H5 login page for mobile clients. It reads the mobile.tpl template from the classpath
 * as UTF-8 and fills its redirect, accountList, account, message and contextPath placeholders.
 * When the request names an accountId, that id is put in a hidden input. Otherwise a drop-down of
 * the accounts from the default account factory is built. The page is written to the response, and
 * any failure is shown to the user as an alert page.
 */
package kd.bos.login.actions;

import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.StringUtils;

/**
* 为移动端输出H5登录页面（mobile.tpl）。
**/
public class MobileLoginAction
{
	private static Log logger = LogFactory.getLog(MobileLoginAction.class);
	private String getDataCenterName(){
		return ResManager.loadKDString("数据中心", "MobileLoginAction_0", "bos-login");
	}
	private static String ACCOUNTID_EMPTY_STRING_BEGIN = "<input type=\"hidden\" id=\"accountId\" name=\"accountId\" value=\"";
	private static String ACCOUNTID_EMPTY_STRING_END = "\">";

	/**
	 * This is an instance field rather than a static one because it calls the instance method
	 * getDataCenterName. The localized label is fixed when the action object is constructed.
	 */
	private String ACCOUNT_LIST_EMPTY_STRING_BEGIN = String.format(" <div class=\"input\"><span class='lable'>%s</span>",getDataCenterName());
	private static String ACCOUNT_LIST_EMPTY_STRING_END = "  </div> ";

	// 转义HTML特殊字符，防止请求参数注入页面
	private static String escapeHtml(String value) {
		// "&" must be replaced first, otherwise the ampersands added by the later replacements
		// would be escaped again. For example, a"<b becomes a&quot;&lt;b rather than
		// a&amp;quot;&amp;lt;b. A null value throws, so callers check for null first.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&#39;");
	}

	public void login(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse)
	{

		// 设置语言
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		OutputStreamWriter writer = null;
		InputStreamReader reader = null;
		InputStream in = null;
		try {
			servletResponse.setContentType("text/html;charset=utf-8");
			CharSequence html = null;
			in = this.getClass().getResourceAsStream("/mobile.tpl");
			// If the template is not on the classpath, in is null, InputStreamReader throws
			// NullPointerException, and the generic catch shows the system-error alert.
			reader = new InputStreamReader(in, "UTF-8");
			html = CharStreams.toString(reader);
			final Map<String ,CharSequence> params = new HashMap<>();

			String redirectParameter = servletRequest.getParameter("redirect");
			// A missing redirect parameter stays null instead of being escaped, since escapeHtml
			// cannot take null.
			params.put("redirect", redirectParameter == null ? null : escapeHtml(redirectParameter));
			String accountString = "";
			String accountListString = "";
			String accountIdParameter = servletRequest.getParameter("accountId");
			// For example, accountId=abc yields the label div wrapping a hidden input with value
			// abc, and accountList stays empty, so only one of the two placeholders carries
			// markup.
			if(StringUtils.isNotEmpty(accountIdParameter)){//传入了账套ID
				accountString= ACCOUNT_LIST_EMPTY_STRING_BEGIN + ACCOUNTID_EMPTY_STRING_BEGIN+escapeHtml(accountIdParameter) +ACCOUNTID_EMPTY_STRING_END+ACCOUNT_LIST_EMPTY_STRING_END;
			}
			else
			{
				List<Account> centerList = LoginAccountFactory.createInstanceByDefault(servletRequest).getAccounts();
				// A null list leaves accountList empty. An empty list still produces a select
				// element with no options.
				if(centerList!= null){
					StringBuilder sb = new StringBuilder();
					sb.append(ACCOUNT_LIST_EMPTY_STRING_BEGIN);
					sb.append("<select name=\"accountId\" type=\"text\"  >");
					for(Account account : centerList){
						sb.append("<option value='").append(account.getAccountId()).append("'>").append(account.getAccountName()).append(" </option>");
					}
					sb.append("</select>");
					sb.append(ACCOUNT_LIST_EMPTY_STRING_END);
					accountListString  = sb.toString();
				}
			}
			params.put("accountList", accountListString);
			params.put("account", accountString);
			// The message placeholder is always blank on the initial page render.
			params.put("message", "");
			params.put("contextPath", servletRequest.getContextPath());

			html =LoginUtils.replacePlaceHolder(html, params);
			writer = new OutputStreamWriter(servletResponse.getOutputStream(), "utf-8");
			writer.write(html.toString());
			writer.flush();
			writer.close();
			return;
		}
		catch (final KDException exception)
		{
			logger.error(exception);
			exception.getErrorCode();

			HttpUtils.webAlertNoHeader(servletResponse, exception.getMessage());
		}
		catch (final Exception e)
		{
			logger.error(e);
			// The original exception's message is passed as the format argument for the %s in the
			// localized text, so the alert shows the cause.
			KDException loginEx = new KDException(LoginErrorCode.loginBizException, new Object[]{ResManager.loadKDString("系统错误，请联系系统管理员,%s","MobileLoginAction_1", "bos-login", e.getMessage())});
			HttpUtils.webAlertNoHeader(servletResponse, loginEx.getMessage());
		}
		finally
		{
			// Each resource is closed in its own try, so a failure closing one still lets the
			// others close. Closing the writer again after the explicit close in the try block
			// happens here as well.
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	}
}
