// Stand-in for the host platform: starts the module the way the platform loads it, on embedded Jetty.
package kd.bos.launcher;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

import kd.bos.context.RequestContext;
import kd.bos.kws.login.ILogin;
import kd.bos.kws.login.impl.LoginImpl;
import kd.bos.launcher.outside.MailServer;
import kd.bos.launcher.outside.OutsideServers;
import kd.bos.login.filter.LoginFilter;
import kd.bos.login.listener.SessionTimeoutListener;
import kd.bos.login.mq.LoginLogConsumer;
import kd.bos.mq.MQFactory;
import kd.bos.session.SessionManager;

/**
 * Jetty on localhost under /ierp: LoginFilter first on /*, the action dispatcher on *.do, the SOAP service at
 * /kws/loginService, the open API under /kapi; the host's home page (index.html, which LoginFilter hands out) and,
 * for any other path, a host page that names the user of the request context; the outside servers' stand-ins under
 * /outside (OutsideServers); the host's file server under /fileserver (FileServerServlet).
 * Port: system property server.port (host.properties), default 8080. main also serves the tenant's mail channel (MailServer).
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        HostSettings.load();
        MailServer.start();
        start(Integer.getInteger("server.port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        HostSettings.load();
        SessionManager.addSessionListener(new SessionTimeoutListener());
        MQFactory.register("bos", "login_log", new LoginLogConsumer());
        Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/ierp");
        context.setBaseResource(Resource.newClassPathResource("/webapp"));
        context.addEventListener(new ServletRequestListener() {
            @Override
            public void requestInitialized(ServletRequestEvent event) {
                // a pooled thread starts each request without the last request's context
                RequestContext.set(null);
            }

            @Override
            public void requestDestroyed(ServletRequestEvent event) {
            }
        });
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ActionDispatcherServlet()), "*.do");
        context.addServlet(new ServletHolder(new KapiServlet()), "/kapi/*");
        context.addServlet(new ServletHolder(new CXFNonSpringServlet() {
            @Override
            protected void loadBus(ServletConfig servletConfig) {
                super.loadBus(servletConfig);
                JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
                factory.setBus(getBus());
                factory.setServiceClass(ILogin.class);
                factory.setServiceBean(new LoginImpl());
                factory.setAddress("/loginService");
                factory.create();
            }
        }), "/kws/*");
        context.addServlet(new ServletHolder(new HomeServlet()), "/");
        server.setHandler(new ContextHandlerCollection(context, OutsideServers.context(), FileServerServlet.context()));
        server.start();
        return server;
    }
}
