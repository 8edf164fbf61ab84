// Stand-in for an outside server: the face-recognition service (AI.face.rec.url of FaceLoginService): finds the enrolled user of a face image.
package kd.bos.launcher.outside;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * POST multipart/form-data, the image in part "file". Faces are enrolled per user id through enroll(); an image is
 * matched by the SHA-256 digest of its bytes. Answers {"uid": user id} for a match, else {"msg": ...}.
 */
public class FaceRecognitionServlet extends HttpServlet {

    /** digest of an enrolled image → user id */
    private static final Map<String, String> FACES = new ConcurrentHashMap<>();

    /** Enrols an image of the user's face (as the service's own enrolment would). */
    public static void enroll(String uid, byte[] image) {
        FACES.put(DigestUtils.sha256Hex(image), uid);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String type = req.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }
        req.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(""));
        Part file = req.getPart("file");
        if (file == null || file.getSize() == 0) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "no image in part file");
            return;
        }
        String uid;
        try (InputStream in = file.getInputStream()) {
            uid = FACES.get(DigestUtils.sha256Hex(in));
        }
        JSONObject answer = new JSONObject();
        if (uid == null) {
            answer.put("msg", "no enrolled face matches");
        } else {
            answer.put("uid", uid);
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(answer.toJSONString());
    }
}
