/*
 * Checks share links as an anonymous browser opens them. share() builds a request context for user
 * 1 of data center 100001 and org 100000, asks the share service to share a no-code page, and
 * clears the context. It returns a link that ends in id_account_org. The tests check four things:
 * a valid link opens a share session limited to the shared page; expired or unknown ids redirect
 * to the expired page; a kdshare row in t_bas_share_url opens only its own form; and the share
 * entry sends users to login, then to the pc or mobile page by user agent.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.context.RequestContextCreator;
import kd.bos.session.SessionInfo;
import kd.bos.share.NoCodeShare;
import kd.bos.share.service.NoCodeShareSerivce;

/** Share links (no-code form shares under /share/, Yunzhijia share entries), as a browser opens them. */
class ShareJobsTest {

    private static final long HOUR = 3_600_000L;

    private static JobsBrowser server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        base = server.base;
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
    }

    /** A user of data center 100001 (org 100000) shares a no-code page: the link the share service gives back. */
    private static String share(long expireTime) {
        SessionInfo si = new SessionInfo();
        si.setTenantId("demo");
        si.setAccountId("100001");
        si.setUserId("1");
        si.setOrgId("100000");
        // The share service takes tenant, account, user and org from this context, which yields
        // the _100001_100000 suffix of the link.
        RequestContextCreator.createForOnlySesssion("sharer", si, "web");
        try {
            NoCodeShare share = new NoCodeShare();
            share.setUrl(base + "nocode");
            share.setName("Leave request");
            share.setShareTime(System.currentTimeMillis());
            share.setExpireTime(expireTime);
            share.setContext("{\"formId\":\"nocode_leave\"}");
            return new NoCodeShareSerivce().share(share);
        } finally {
            // The context is cleared in finally, so the thread does not keep the sharer's identity
            // after the call.
            RequestContext.set(null);
        }
    }

    @Test
    void noCodeShareLinkOpensThePageWithoutLogin() throws Exception {
        String link = share(System.currentTimeMillis() + HOUR);
        assertTrue(link.matches(base + "nocode/share/\\d+_100001_100000"), link);
        // For a link such as base + "nocode/share/123_100001_100000", the last path part split on
        // "_" gives the share id 123.
        String shareId = link.substring(link.lastIndexOf('/') + 1).split("_")[0];

        JobsBrowser visitor = server.newBrowser();
        HttpResponse<String> page = visitor.get(link);
        assertEquals(200, page.statusCode(), page.body());
        // The share session shows the user "share" with the share id as its id.
        assertTrue(page.body().contains("Signed in as share (" + shareId + ")"), page.body());
        // the share session serves the shared page's own requests, nothing else
        assertTrue(visitor.get("nocode/leave/data", "noCodeShareId", shareId).body().contains("Signed in as share"));
        HttpResponse<String> other = visitor.get("reports/today");
        assertEquals(302, other.statusCode());
        assertTrue(visitor.location(other).contains("login.html"));
    }

    @Test
    void expiredOrUnknownShareLinkShowsTheExpiredPage() throws Exception {
        // An expiry one second in the past makes the link expired from the start.
        String expired = share(System.currentTimeMillis() - 1000);
        // Swapping the id for 999999 keeps the account and org but points at a share that does not
        // exist.
        String unknown = expired.replaceFirst("/share/\\d+_", "/share/999999_");
        for (String link : new String[] {expired, unknown}) {
            HttpResponse<String> page = server.newBrowser().get(link);
            assertEquals(302, page.statusCode(), link);
            assertTrue(server.location(page).endsWith("/nocode/shareExpired.html"));
        }
        assertTrue(server.newBrowser().get("nocode/shareExpired.html").body().contains("分享链接不存在或已过期"));
    }

    @Test
    void kdshareLinkOpensOnlyItsOwnForm() throws Exception {
        // a link share of the host (type 1): form, sharing user and language in the share context
        DB.execute(DBRoute.base, "insert into t_bas_share_url (fid, fname, fexpiretime, fstate, fsharetype, fsharecontext_tag)"
            + " values (880001, 'Users', ?, '0', '1', ?)", new Object[] {System.currentTimeMillis() + HOUR,
            "{\"formId\":\"bos_userlist\",\"shareUserId\":\"1\",\"langName\":\"zh_CN\"}"});
        JobsBrowser visitor = server.newBrowser();
        // The shareId joins the t_bas_share_url record id and the account with an underscore, and
        // formId must match the formId in the share context.
        HttpResponse<String> page = visitor.get("kdshare.do?shareId=880001_100001&formId=bos_userlist");
        assertEquals(200, page.statusCode());
        // The answer marks the browser with a demo_kdshareflag cookie that carries the share id.
        assertTrue(page.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("demo_kdshareflag=880001_100001")),
            page.headers().map().toString());
        // The same share asked for another form is refused, and an unknown record id gets the
        // wrong-URL message.
        assertTrue(visitor.get("kdshare.do?shareId=880001_100001&formId=bos_user").body().contains("非法操作"));
        assertTrue(visitor.get("kdshare.do?shareId=880002_100001&formId=bos_userlist").body().contains("分享URL不正确"));
    }

    @Test
    void yunzhijiaShareEntryOpensTheSharedFormAfterLogin() throws Exception {
        String entry = "integration/yzjShareOpen.do?formId=nocode_leave&pkId=5";
        JobsBrowser browser = server.newBrowser();
        HttpResponse<String> anonymous = browser.get(entry);
        assertEquals(302, anonymous.statusCode());
        // Without a session the entry redirects to login, with the entry's own address URL-encoded
        // as the redirect parameter.
        assertEquals(base + "login.html?redirect=" + JobsBrowser.encode(base + entry), browser.location(anonymous));

        assertEquals("0", browser.login("administrator", "Admin@123456", Map.of()).getString("errorcode"));
        try {
            String pc = browser.location(browser.get(entry));
            // The pc target keeps the form and pkId and ends with device=pc.
            assertTrue(pc.startsWith(base + "index.html?formId=nocode_leave&") && pc.contains("&pkId=5")
                && pc.endsWith("&device=pc"), pc);
            // This User-Agent value selects the mobile page, which names the form as form= and
            // ends with device=mob.
            String mobile = browser.location(browser.get(entry, "User-Agent", "Qing/10.6.2"));
            assertTrue(mobile.startsWith(base + "mobile.html?form=nocode_leave&") && mobile.endsWith("&device=mob"), mobile);
        } finally {
            // Logging out in finally ends the administrator session even if an assertion fails.
            browser.get("auth/logout.do");
        }
    }
}
