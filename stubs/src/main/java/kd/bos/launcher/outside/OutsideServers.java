// Stand-in for an outside server: the outside servers the module calls, served on this machine by the launcher's Jetty under /outside.
package kd.bos.launcher.outside;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class OutsideServers {

    private OutsideServers() {
    }

    /**
     * /outside/sms/*: the SMS gateway (KDSMSSender, setting url); /outside/wecom/*, /dingtalk/*, /feishu/*, /welink/*: the
     * IM platforms' open APIs (qywxh_host, dingding_host, feishu_host, welink_host); /outside/yunzhijia-private/*,
     * /outside/yunzhijia/*: the Yunzhijia open API of the private and the public cloud, and the cloud passport (one
     * state); /outside/cloud-developer/*: the cloud developer community's OAuth 2 sign-in (cloud_developer.properties);
     * /outside/face/*: the face-recognition service (AI.face.rec.url).
     */
    public static ServletContextHandler context() {
        ServletContextHandler outside = new ServletContextHandler();
        outside.setContextPath("/outside");
        outside.addServlet(new ServletHolder(new SmsGatewayServlet()), "/sms/*");
        outside.addServlet(new ServletHolder(new WeComServlet()), "/wecom/*");
        outside.addServlet(new ServletHolder(new DingTalkServlet()), "/dingtalk/*");
        outside.addServlet(new ServletHolder(new FeishuServlet()), "/feishu/*");
        outside.addServlet(new ServletHolder(new WeLinkServlet()), "/welink/*");
        outside.addServlet(new ServletHolder(new YunzhijiaServlet()), "/yunzhijia-private/*");
        outside.addServlet(new ServletHolder(new YunzhijiaServlet()), "/yunzhijia/*");
        outside.addServlet(new ServletHolder(new CloudDeveloperServlet()), "/cloud-developer/*");
        outside.addServlet(new ServletHolder(new FaceRecognitionServlet()), "/face/*");
        return outside;
    }
}
