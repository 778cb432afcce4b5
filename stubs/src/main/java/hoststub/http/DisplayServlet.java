// The host's simple-display paths (/display/...): the plugin descriptor's <path-converter key="..." class="...">
// modules (built by the plugin's Spring context, constructor autowiring) are asked in turn about the path after
// /display/; the first that handles it gives the action path it is forwarded (or redirected) to. A path no converter
// handles is not found.
package hoststub.http;

import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConversionAction;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;

import hoststub.Host;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DisplayServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(DisplayServlet.class);

    private final transient List<PathConverter> converters = new ArrayList<>();

    public DisplayServlet(Host host) {
        AutowireCapableBeanFactory factory = host.getPluginContext().getAutowireCapableBeanFactory();
        // Converters are asked in the descriptor's order and any weight attribute is ignored,
        // whereas Confluence orders path-converter modules by weight.
        for (Element module : host.getDescriptor().getModules("path-converter")) {
            try {
                converters.add((PathConverter) factory.createBean(Class.forName(module.getAttribute("class"), true,
                        host.getPluginContext().getClassLoader()), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("cannot enable path-converter " + module.getAttribute("key"), e);
            }
        }
        log.info("path converters: {}", converters.stream().map(converter -> converter.getClass().getName()).toList());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        for (PathConverter converter : converters) {
            if (converter.handles(path)) {
                ConvertedPath converted = converter.getPath(path);
                if (converted.getAction() == PathConversionAction.REDIRECT) {
                    response.sendRedirect(request.getContextPath() + converted.getUrl());
                } else {
                    request.getRequestDispatcher(converted.getUrl()).forward(request, response);
                }
                return;
            }
        }
        // Only the plugin's converters are asked, so a path such as SPACEKEY/Title gets 404 here,
        // where Confluence's own converters would show that page.
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no page at /display/" + path);
    }
}
