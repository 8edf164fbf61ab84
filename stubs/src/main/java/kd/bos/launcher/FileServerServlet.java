// Stand-in for the host platform: its file server, from which attachments are downloaded (context /fileserver).
package kd.bos.launcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * /fileserver/&lt;name&gt;.zip: the files of the classpath directory fileserver/&lt;name&gt;/, packed at request time.
 */
public class FileServerServlet extends HttpServlet {

    public static ServletContextHandler context() {
        ServletContextHandler files = new ServletContextHandler();
        files.setContextPath("/fileserver");
        files.addServlet(new ServletHolder(new FileServerServlet()), "/*");
        return files;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        URL dir = path == null || !path.endsWith(".zip") ? null
            : getClass().getClassLoader().getResource("fileserver" + path.substring(0, path.length() - 4));
        if (dir == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(Paths.get(dir.toURI()))) {
            files = list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        resp.setContentType("application/zip");
        try (ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream())) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
