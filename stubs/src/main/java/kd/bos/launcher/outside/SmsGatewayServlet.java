// Stand-in for an outside server: the SMS vendor's gateway (POST /msgsrv/sms2 of KDSMSSender): checks the client, puts the text in MessageOutbox.
package kd.bos.launcher.outside;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.message.api.MessageOutbox;

/**
 * Form fields client_id, client_secret, phone, country_code, content, signature. The one registered client is the
 * host's own (secret: setting kdcloud_client_secret). Answers {"errcode":0} once the message is in the outbox.
 */
public class SmsGatewayServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"/msgsrv/sms2".equals(req.getPathInfo())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        req.setCharacterEncoding("UTF-8");
        String secret = Encrypters.decode(System.getProperty("kdcloud_client_secret"));
        String phone = req.getParameter("phone");
        String content = req.getParameter("content");
        JSONObject answer = new JSONObject();
        if (StringUtils.isAnyBlank(req.getParameter("client_id"), secret) || !secret.equals(req.getParameter("client_secret"))) {
            answer.put("errcode", 40001);
            answer.put("description", "invalid client");
        } else if (phone == null || !phone.matches("\\d{5,15}") || StringUtils.isBlank(content)) {
            answer.put("errcode", 40002);
            answer.put("description", "invalid phone number or empty content");
        } else {
            MessageOutbox.add("sms", phone, req.getParameter("signature"), content);
            answer.put("errcode", 0);
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(answer.toJSONString());
    }
}
