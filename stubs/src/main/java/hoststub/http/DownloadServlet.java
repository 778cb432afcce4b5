// The host's download of the resources its writable download resource manager wrote (exports), at
// /download/temp/<file name>, to signed-in users.
package hoststub.http;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import hoststub.content.HostDownloadResourceManager;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DownloadServlet extends HttpServlet {
    private final transient HostDownloadResourceManager downloads;

    public DownloadServlet(HostDownloadResourceManager downloads) {
        this.downloads = downloads;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (AuthenticatedUserThreadLocal.get() == null) {
            BasicAuthFilter.refuse(response);
            return;
        }
        Path file = downloads.getFile(request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo()));
        if (file == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no download " + request.getPathInfo());
            return;
        }
        response.setContentType(file.getFileName().toString().endsWith(".csv") ? "text/csv;charset=UTF-8" : "application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        Files.copy(file, response.getOutputStream());
    }
}
