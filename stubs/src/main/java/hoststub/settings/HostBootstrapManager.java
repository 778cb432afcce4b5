// Stand-in for Confluence's bootstrap manager: the host's home is the folder named by the system property
// "hoststub.home" (default: a new temporary folder); "struts.multipart.saveDir" is its "temp" folder. The host is
// served at the root, so its context path is "".
package hoststub.settings;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HostBootstrapManager implements BootstrapManager {
    private static final String MULTIPART_SAVE_DIR = "struts.multipart.saveDir";

    private final Path home;

    public HostBootstrapManager() {
        try {
            String configured = System.getProperty("hoststub.home");
            home = configured != null ? Files.createDirectories(Paths.get(configured)) : Files.createTempDirectory("hoststub-home");
        } catch (IOException e) {
            throw new UncheckedIOException("cannot make the host's home folder", e);
        }
    }

    @Override
    public String getFilePathProperty(String key) {
        return MULTIPART_SAVE_DIR.equals(key) ? home.resolve("temp").toString() : null;
    }

    @Override
    public String getWebAppContextPath() {
        return "";
    }
}
