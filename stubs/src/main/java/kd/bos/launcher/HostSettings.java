// Stand-in for the host platform: loads the host settings (classpath host.properties) into system properties once.
package kd.bos.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A key already set on the command line keeps its value; keys that came from the file are refreshed by reload().
 */
public final class HostSettings {

    private static final String RESOURCE = "host.properties";
    private static final Set<String> fromFile = new HashSet<>();
    private static boolean loaded;

    private HostSettings() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        for (String key : props.stringPropertyNames()) {
            if (System.getProperty(key) == null || fromFile.contains(key)) {
                System.setProperty(key, props.getProperty(key));
                fromFile.add(key);
            }
        }
        loaded = true;
    }

    /** Reads the file again (the host's configuration was changed). */
    public static synchronized void reload() {
        loaded = false;
        load();
    }
}
