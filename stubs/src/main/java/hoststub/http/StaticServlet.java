// Stand-in for the other servers the plugin calls (such as the remote workflow repository): the host serves each file
// under the resource folder hoststub/static at its own path (e.g. /plugins/servlet/workflowsrepository), whatever the
// query; a request the plugin sends to another server comes here when hoststub.outbound.url names this host
// (hoststub/sal/HostRequestFactory). Any other path: 404.
package hoststub.http;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;

public class StaticServlet extends HttpServlet {
    private static final String ROOT = "hoststub/static";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        InputStream file = path.contains("..") ? null : StaticServlet.class.getClassLoader().getResourceAsStream(ROOT + path);
        if (file == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no " + path);
            return;
        }
        try (InputStream in = file) {
            byte[] body = in.readAllBytes();
            boolean xml = new String(body, 0, Math.min(body.length, 5), java.nio.charset.StandardCharsets.UTF_8).startsWith("<?xml");
            response.setContentType((xml ? "application/xml" : "text/plain") + ";charset=UTF-8");
            response.getOutputStream().write(body);
        }
    }
}
