// The host's export of a page or blog post ("pageId"): /spaces/flyingpdf/pdfpageexport.action for PDF and
// /exportword for Word. The stand-in answers the HTML the document would be made of: the current body rendered by
// the renderer of stored content for the "pdf" or "word" output (so the plugin's transformers see that output type),
// under its title, while the Struts ActionContext holds the request as for the host's export actions. The user needs
// export permission on the page.
package hoststub.http;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.google.common.html.HtmlEscapers;
import com.opensymphony.xwork2.ActionContext;

import hoststub.Host;

import org.apache.struts2.dispatcher.HttpParameters;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.HashMap;

public class ExportServlet extends HttpServlet {
    private final transient Host host;
    private final String outputType;

    /** @param outputType "pdf" or "word" */
    public ExportServlet(Host host, String outputType) {
        this.host = host;
        this.outputType = outputType;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (AuthenticatedUserThreadLocal.get() == null) {
            BasicAuthFilter.refuse(response);
            return;
        }
        AbstractPage page;
        try {
            page = host.getPageManager().getAbstractPage(Long.parseLong(String.valueOf(request.getParameter("pageId")).trim()));
        } catch (NumberFormatException e) {
            page = null;
        }
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no page " + request.getParameter("pageId"));
            return;
        }
        if (!host.get(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EXPORT, page)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "you may not export " + page.getTitle());
            return;
        }
        ActionContext.of(new HashMap<>())
                .withParameters(HttpParameters.create(request.getParameterMap()).build())
                .withServletRequest(request)
                .withServletResponse(response)
                .bind();
        ServletContextThreadLocal.setRequest(request);
        try {
            String body = host.get(Renderer.class).render(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext(), outputType));
            String title = HtmlEscapers.htmlEscaper().escape(page.getTitle());
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().print("<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body>\n<h1>" + title + "</h1>\n"
                    + "<div class=\"export-" + outputType + "\">" + body + "</div>\n</body></html>\n");
        } finally {
            ActionContext.clear();
            ServletContextThreadLocal.setRequest(null);
        }
    }
}
