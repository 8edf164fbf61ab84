// Stand-in for the outside servers the module calls, served on this machine by the launcher's Jetty under /outside.
package kd.bos.launcher.outside;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class OutsideServers {

    private OutsideServers() {
    }

    /** /outside/sms/*: the SMS gateway (KDSMSSender, setting url); /outside/wecom/*: WeCom (qywxh_host, qywxh_open_host). */
    public static ServletContextHandler context() {
        ServletContextHandler outside = new ServletContextHandler();
        outside.setContextPath("/outside");
        outside.addServlet(new ServletHolder(new SmsGatewayServlet()), "/sms/*");
        outside.addServlet(new ServletHolder(new WeComServlet()), "/wecom/*");
        outside.addServlet(new ServletHolder(new DingTalkServlet()), "/dingtalk/*");
        outside.addServlet(new ServletHolder(new FeishuServlet()), "/feishu/*");
        outside.addServlet(new ServletHolder(new WeLinkServlet()), "/welink/*");
        return outside;
    }
}
