// Stand-in for Confluence's bootstrap manager: the host's home is the folder named by the system property
// "hoststub.home" (default: a new temporary folder); "struts.multipart.saveDir" is its "temp" folder.
package hoststub.settings;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostBootstrapManager implements AtlassianBootstrapManager {
    private final Path home;
    private final Map<String, String> filePaths = new ConcurrentHashMap<>();

    public HostBootstrapManager() {
        try {
            String configured = System.getProperty("hoststub.home");
            home = configured != null ? Files.createDirectories(Paths.get(configured)) : Files.createTempDirectory("hoststub-home");
        } catch (IOException e) {
            throw new UncheckedIOException("cannot make the host's home folder", e);
        }
        filePaths.put("struts.multipart.saveDir", home.resolve("temp").toString());
    }

    public Path getHome() {
        return home;
    }

    /** sets (or with null, removes) a file-path setting */
    public void setFilePathProperty(String key, String path) {
        if (path == null) {
            filePaths.remove(key);
        } else {
            filePaths.put(key, path);
        }
    }

    @Override
    public String getFilePathProperty(String key) {
        return filePaths.get(key);
    }
}
