/*
 * Drives face login end to end: an unauthenticated request for the face login type is redirected
 * to the face login page, pictures posted through FaceLoginService are matched against faces
 * enrolled in FaceRecognitionServlet, and a match caches the user's login data under the page's
 * token. The face service URL property is pointed at this test's server before any call and put
 * back afterwards. The second test checks that an already logged-in user following a face link is
 * redirected to the requested form once the filter's handler chain is switched on.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.outside.FaceRecognitionServlet;
import kd.bos.login.ai.model.CollectImgModel;
import kd.bos.login.ai.service.FaceLoginService;

/**
 * Face login: the login page for it, the face recognised by the face-recognition service (stand-in under /outside/face)
 * and the user's login data kept for the page's token, and the logged-in user sent on to the form asked for.
 */
class FaceLoginJobsTest {

    private static JobsBrowser server;
    private static String faceServiceUrl;

    @BeforeAll
    static void start() throws Exception {
        server = JobsBrowser.startServer();
        // System.setProperty returns the earlier value, which is kept so stop can put it back.
        faceServiceUrl = System.setProperty("AI.face.rec.url", "http://127.0.0.1:" + server.port + "/outside/face/");
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("AI.face.rec.url", faceServiceUrl);
        server.server.stop();
    }

    /**
     * The same seed always yields the same 4096 bytes, so image(100) at enrolment and at login is
     * one face, while image(200) is a different one.
     */
    private static byte[] image(long seed) {
        byte[] bytes = new byte[4096];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** What the host's face page hands over: its AI login token and the camera's picture as a data URL. */
    private static Map<String, Object> collect(String token, byte[] image) {
        CollectImgModel model = new CollectImgModel();
        model.setToken(token);
        model.setImg("data:image/png;base64," + Base64.getEncoder().encodeToString(image));
        return new FaceLoginService().collectFaceImg(model);
    }

    @Test
    void enrolledFaceLogsTheUserInForTheTokenAndAnotherFaceIsRefused() throws Exception {
        HttpResponse<String> guest = server.newBrowser().get("index.html?aiLoginType=face");
        assertTrue(server.location(guest).startsWith(server.base + "login-face.html?redirect="), server.location(guest));

        FaceRecognitionServlet.enroll("100", image(100));
        Map<String, Object> known = collect("face-token-1", image(100));
        assertEquals(true, known.get("success"), known.toString());
        assertEquals("100", CacheLoginData.getCache(CacheLoginData.getType4AILogin("face-token-1")).get("userId"));
        assertTrue(CacheLoginData.isEffectiveToken("face-token-1"));

        Map<String, Object> stranger = collect("face-token-2", image(200));
        assertEquals(false, stranger.get("success"));
        assertEquals("人脸识别失败，返回的OpenId为空。", stranger.get("msg"));
        assertFalse(CacheLoginData.isEffectiveToken("face-token-2"));
        // A blank 1000-byte picture gets the image-quality message instead of the empty-OpenId one
        // the stranger got.
        Map<String, Object> blurred = collect("face-token-3", new byte[1000]);
        assertEquals("图片质量不佳，无法识别。", blurred.get("msg"));
    }

    @Test
    void loggedInUserOfTheFaceLinkGoesToTheFormThroughTheHandlerChain() throws Exception {
        JobsBrowser browser = server.newBrowser();
        assertEquals("0", browser.login("administrator", "Admin@123456", Map.of()).getString("errorcode"));
        System.setProperty("old_login_filter_do", "true"); // the filter hands requests to its handler chain (AILoginHandler)
        try {
            HttpResponse<String> form = browser.get("index.html?aiLoginType=face&formId=bos_user%22%3E");
            // The formId carries an encoded quote and angle bracket, and the redirect must carry
            // them back HTML-escaped inside the fragment.
            assertEquals(server.base + "index.html#/dform?formId=bos_user&quot;&gt;", server.location(form));
        } finally {
            // Cleared in finally so that a failed assertion does not leave the handler chain
            // switched on for later tests in this JVM.
            System.clearProperty("old_login_filter_do");
            browser.get("auth/logout.do");
        }
    }
}
