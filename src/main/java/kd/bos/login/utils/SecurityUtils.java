/*
 * Static helpers for login input: a digit-list check on comma-separated ids, a keyword and
 * character pattern test, HTML entity escaping, stripping of "../" before path normalization, a
 * script-scheme prefix test, line-break replacement, and an error writer that sends JSON or HTML.
 * The methods share no state apart from the logger.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FilenameUtils;

public class SecurityUtils {
  private static Log logger = LogFactory.getLog(SecurityUtils.class);

  /**
   * Null or empty input returns true; otherwise every comma-separated piece must be numeric, so
   * "1,2,3" passes and "1,a" fails.
   */
  public static boolean isOrgString(String orgIds) {
    boolean isCorrect = true;
    if (kd.bos.util.StringUtils.isNotEmpty(orgIds)) {
      String[] orgList = orgIds.split(",");
      for (int i = 0; i < orgList.length; i++) {
        if (!kd.bos.util.StringUtils.isNumeric(orgList[i])) {
          isCorrect = false;
        }
      }
    }
    return isCorrect;
  }

  public static boolean containsSqlInjection(String obj) {
    boolean isInjected = false;

    if (kd.bos.util.StringUtils.isNotEmpty(obj)) {
      // Keywords match only as whole words in any case, so "orange" passes but "a OR b" is
      // flagged; any of * ; + ' % also flags, so "50%" fails.
      Pattern pattern = Pattern.compile(
          "\\b(and|exec|insert|select|drop|grant|alter|delete|update|count|chr|mid|master|truncate|char|declare|or)\\b|(\\*|;|\\+|'|%)",
          Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(obj);
      isInjected = matcher.find();
    }
    return isInjected;
  }


  public static String htmlEncode(String htmlStr) {
    // Ampersand is replaced first so that the entities inserted by later replacements are not
    // escaped a second time.
    String[] arr = "&@<@>@\"@'@/".split("@");
    String[] code = "&amp;@&lt;@&gt;@&quot;@&#x27;@&#x2F;".split("@");
    String returnValue = htmlStr;
    try{
      if (kd.bos.util.StringUtils.isNotEmpty(htmlStr)) {
        for (int i = 0; i < arr.length; i++) {
          returnValue = returnValue.replaceAll(arr[i], code[i]);
        }
      }
    }catch (NullPointerException e){
    }
    return returnValue;
  }

  public static String normalize(String fileName) {
    String returnString=fileName;
    if(fileName!=null){
      // Each "../" or "..\" becomes "#" before normalizing, so "a/../b" yields "a/#b" rather than
      // "b"; null goes straight to normalize.
      returnString = fileName.replace("../", "#");
      returnString = returnString.replace("..\\", "#");
    }
    returnString= FilenameUtils.normalize(returnString);
    return returnString;
  }

  public static boolean checkXss(String param) {
    String filterCharacter = "javascript,vbscript";
    String[] filterArray = filterCharacter.split(",");
    if (!kd.bos.util.StringUtils.isNotEmpty(param)) {
      return false;
    }
    for (String character : filterArray) {
      // Only the start is tested, after English-locale lowercasing: "JavaScript:x" is true, "
      // javascript:x" with a leading space is false.
      if (param.toLowerCase(Locale.ENGLISH).startsWith(character)) {
        return true;
      }
    }
    return false;
  }

  public static String replaceCrlf(String value) {
    String result = value;
    String[] crlfStr = "\n,\r,%0A".split(",");
    if (kd.bos.util.StringUtils.isEmpty(value)) {
      return result;
    }
    for (int i = 0; i < crlfStr.length; i++) {
      // Each entry is used as a regex, and "%0A" matches only in that case, so "%0a" stays;
      // "a\r\nb" becomes "a  b".
      result = result.replaceAll(crlfStr[i], " ");
    }
    return result;

  }

  /**
   * 根据错误类型输出对应的错误信息
   * @param request
   * @param response
   * @param msg 错误类型
   * @throws java.io.IOException
   */
  public static void checkCsrf(HttpServletRequest request, HttpServletResponse response,String msg) throws IOException {
  	//异步请求，直接返回JSON数据
    if(request.getRequestURI().endsWith(".do")){
      // For .do URIs msg is not used; the client gets only a JSON redirect to index.html.
      Map<String,String> map=new HashMap<>(8);
      map.put("RedirectURL","index.html");
      ActionUtil.writeResponseJson(response, kd.bos.util.JSONUtils.toString(map));
    } else{
      LoginUtils.outputString(response, HtmlUtils.getCsrfHtml(request, response,msg));
    }
  }
}
