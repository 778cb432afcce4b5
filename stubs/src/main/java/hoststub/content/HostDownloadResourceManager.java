// Stand-in for Confluence's writable download resource manager: each resource is a new file in the folder
// "download" of the host's temporary folder, downloaded from /download/temp/<file name>.
package hoststub.content;

import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class HostDownloadResourceManager implements WritableDownloadResourceManager {
    public static final String PATH_PREFIX = "/download/temp/";

    private final Path folder;

    /**
     * @param tempFolder the host's temporary folder
     */
    public HostDownloadResourceManager(Path tempFolder) {
        this.folder = tempFolder.resolve("download");
    }

    @Override
    public DownloadResourceWriter getResourceWriter(String user, String prefix, String suffix) {
        try {
            Files.createDirectories(folder);
            Path file = Files.createTempFile(folder, prefix, suffix);
            return new DownloadResourceWriter() {
                @Override
                public OutputStream getStreamForWriting() {
                    try {
                        return Files.newOutputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }

                @Override
                public String getResourcePath() {
                    return PATH_PREFIX + file.getFileName();
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException("cannot make a download resource in " + folder, e);
        }
    }

    /** the file of a resource path this manager gave, or null when it is not one of them */
    public Path getFile(String resourcePath) {
        if (resourcePath == null || !resourcePath.startsWith(PATH_PREFIX)) {
            return null;
        }
        Path file = folder.resolve(resourcePath.substring(PATH_PREFIX.length())).normalize();
        return file.startsWith(folder) && Files.isRegularFile(file) ? file : null;
    }
}
