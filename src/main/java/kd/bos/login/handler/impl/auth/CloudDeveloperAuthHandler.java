/*
 * Handles a developer-login request for the IDE assistant. isMatch leaves the decision to
 * CloudDeveloperManage, which reads the wrapped request. doHandle builds its own
 * CloudDeveloperManage from the same request and calls doLogin. Only when doLogin returns true
 * does it write a fixed HTML confirmation page to the response and then call doResponse. On false,
 * this handler writes nothing and returns. The page comes from getHtml, which keeps no state and
 * returns the same text on every call.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.login.cloudcommunity.CloudDeveloperManage;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;

/**
 * Extends AbstractLoginHandler directly and overrides isMatch itself, unlike the handlers below
 * that extend AbstractLoginAuthHandler and override doMatch.
 */
public class CloudDeveloperAuthHandler extends AbstractLoginHandler {

    public CloudDeveloperAuthHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    @Override
    public boolean isMatch() {
        // Matching keeps nothing in fields, so doHandle must rebuild CloudDeveloperManage from the
        // request rather than reuse anything from this call.
        return CloudDeveloperManage.isMatch(context.getRequestWrapper());
    }

    @Override
    protected void doHandle() throws Exception {
        CloudDeveloperManage cloudDeveloperManage = new CloudDeveloperManage(context.getRequestWrapper());
        // The boolean from doLogin decides the whole outcome; a false result leaves the response
        // untouched by this handler and skips doResponse.
        boolean isLogin = cloudDeveloperManage.doLogin();
        if (isLogin) {
            LoginUtils.getErrorPageString("Developer login successful");
            // The page body is written before doResponse is called; reversing the two would call
            // doResponse while the response still has no body from this handler.
            ActionUtil.writeResponseResult(context.getResponseWrapper(), getHtml());
            doResponse();
        }
    }


    /**
     * Builds the success page as one string: a centered column with a logo image, a subtitle, a
     * green circle holding a check mark, a bold "Login successful" line and a clickable text
     * element below it.
     */
    private String getHtml() {
        // The script at the end attaches a click listener to the element with id closeButton that
        // calls window.close(), and the logo image path is relative, so it resolves against the
        // directory of the request URL.
        String htmlContent = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>Cosmic</title>\n" +
                "    <style>\n" +
                "        body {\n" +
                "            display: flex;\n" +
                "            justify-content: center;\n" +
                "            align-items: center;\n" +
                "            height: 100vh;\n" +
                "            margin: 0;\n" +
                "            background-image: linear-gradient(to bottom, #FFFFFF, #E9F8FF);\n" +
                "            background-repeat: no-repeat;\n" +
                "            background-size: cover;\n" +
                "            font-family: Arial, sans-serif;\n" +
                "        }\n" +
                "        .container {\n" +
                "            text-align: center;\n" +
                "            padding: 20px;\n" +
                "        }\n" +
                "        .logo {\n" +
                "            margin-bottom: 20px;\n" +
                "            font-size: 40px;\n" +
                "        }\n" +
                "        .logo img {\n" +
                "            width: 80px;\n" +
                "            height: 80px;\n" +
                "        }\n" +
                "        .subtitle {\n" +
                "            font-size: 18px;\n" +
                "            color: #666666;\n" +
                "            margin-top: -4px;\n" +
                "            letter-spacing: 2px;\n" +
                "            font-weight: bold;\n" +
                "        }\n" +
                "        .message {\n" +
                "            font-size: 24px;\n" +
                "            color: #333333;\n" +
                "            margin: 20px 0;\n" +
                "        }\n" +
                "        .message img {\n" +
                "            width: 50px;\n" +
                "            vertical-align: middle;\n" +
                "            margin-right: 10px;\n" +
                "        }\n" +
                "        .button {\n" +
                "            display: inline-block;\n" +
                "            padding: 10px 20px;\n" +
                "            font-size: 24px;\n" +
                "            color: #7F7F7F;\n" +
                "            text-decoration: none;\n" +
                "            cursor: pointer;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <div class=\"logo\" style=\"display: flex; align-items: center; font-size: 50px;\">\n" +
                "            <img src=\"./images/pc/other/icon_gpt_nlp_search_2x.png\" alt=\"Cosmic Logo\">Cosmic\n" +
                "        </div>\n" +
                "        <div class=\"subtitle\">Your AI development assistant</div>\n" +
                "        <div class=\"message\" style=\"display: flex; justify-content: center; flex-direction: column; align-items: center; margin-top: 60px; margin-bottom: 60px;\">\n" +
                "            <div style=\"width: 70px; height: 70px; border-radius: 35px; color: #fff; display: flex; background-color: #25b31f; justify-content: center; align-items: center; font-size: 40px; font-family: 'Segoe UI Symbol', 'Arial', sans-serif;\">√</div>\n" +
                "            <div style=\"margin-top: 25px; font-weight: bold;\">Login successful</div>\n" +
                "        </div>\n" +
                "        <div href=\"#\" id=\"closeButton\" class=\"button\">You can return to the IDE client to experience the Sky AI code Assistant</div>\n" +
                "    </div>\n" +
                "\n" +
                "    <script>\n" +
                "        document.getElementById('closeButton').addEventListener('click', function() {\n" +
                "            window.close();\n" +
                "        });\n" +
                "    </script>\n" +
                "</body>\n" +
                "</html>";
        return htmlContent;
    }
}
