// Stand-in for an outside server: the outside servers the module calls, served on this machine by the launcher's Jetty under /outside.
package kd.bos.launcher.outside;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class OutsideServers {

    private static Log logger = LogFactory.getLog(OutsideServers.class);
    private static boolean loaded;

    private OutsideServers() {
    }

    /**
     * /outside/sms/*: the SMS gateway (KDSMSSender, setting url); /outside/wecom/*, /dingtalk/*, /feishu/*, /welink/*: the
     * IM platforms' open APIs (qywxh_host, dingding_host, feishu_host, welink_host); /outside/yunzhijia-private/*,
     * /outside/yunzhijia/*: the Yunzhijia open API of the private and the public cloud, and the cloud passport (one
     * state); /outside/cloud-developer/*: the cloud developer community's OAuth 2 sign-in (cloud_developer.properties);
     * /outside/face/*: the face-recognition service (AI.face.rec.url). The platforms' demo state and the LDAP directory
     * come from outside-data.json, once per JVM.
     */
    public static ServletContextHandler context() throws IOException {
        loadDemoState();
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

    /**
     * Apps, members, contacts, passport accounts and OAuth clients through the stand-ins' own static methods; the LDAP
     * directory (UnboundID's in-memory server, base DN that of the first entry) on localhost at the port of the data
     * file, the one that the host's parameter ldap_url names. A port already taken is logged and left to its holder.
     */
    private static synchronized void loadDemoState() throws IOException {
        if (loaded) {
            return;
        }
        JSONObject data;
        try (InputStream in = OutsideServers.class.getClassLoader().getResourceAsStream("outside-data.json")) {
            data = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        JSONObject wecom = data.getJSONObject("wecom");
        for (Object row : wecom.getJSONArray("apps")) {
            JSONArray app = (JSONArray) row;
            WeComServlet.registerApp(app.getString(0), app.getString(1), app.getString(2));
        }
        for (Object row : wecom.getJSONArray("members")) {
            JSONArray m = (JSONArray) row;
            WeComServlet.addMember(m.getString(0), m.getString(1), m.getString(2), m.getString(3), m.getString(4));
        }
        Map<String, OpenApiState> states = Map.of("dingtalk", DingTalkServlet.STATE, "feishu", FeishuServlet.STATE,
            "welink", WeLinkServlet.STATE);
        states.forEach((name, state) -> {
            data.getJSONObject(name).getJSONObject("apps").forEach((id, secret) -> state.registerApp(id, (String) secret));
            for (Object row : data.getJSONObject(name).getJSONArray("contacts")) {
                JSONArray c = (JSONArray) row;
                state.addUser(c.getString(0), c.getString(1), c.getString(2));
            }
        });
        JSONObject yunzhijia = data.getJSONObject("yunzhijia");
        yunzhijia.getJSONObject("apps").forEach((id, secret) -> YunzhijiaServlet.registerApp(id, (String) secret));
        for (Object row : yunzhijia.getJSONArray("passport")) {
            JSONArray p = (JSONArray) row;
            YunzhijiaServlet.registerPassportUser(p.getString(0), p.getString(1), p.getString(2),
                p.subList(3, p.size()).toArray(new String[0]));
        }
        data.getJSONObject("cloud-developer").getJSONObject("clients")
            .forEach((id, secret) -> CloudDeveloperServlet.registerClient(id, (String) secret));
        JSONObject ldap = data.getJSONObject("ldap");
        try {
            JSONArray entries = ldap.getJSONArray("entries");
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
                entries.getJSONArray(0).getString(0).substring(4));
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                ldap.getIntValue("port"), null));
            InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
            for (int i = 0; i < entries.size(); i++) {
                directory.add(entries.getJSONArray(i).toArray(new String[0]));
            }
            directory.startListening();
        } catch (Exception e) {
            logger.error("LDAP directory not started on port " + ldap.getIntValue("port"), e);
        }
        loaded = true;
    }
}
