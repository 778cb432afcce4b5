// The host's page actions a user needs: create a page, edit it (a new version), set its labels (signed-in users;
// each answers 303 See Other to the page view, with the page id as text) and view it rendered (anyone), with the
// plugin's web-items of the page actions section (system.content.action) that show to the viewing user. Other names
// under /pages go to the plugin's actions of that namespace. Create and edit also answer at Confluence's form
// names (docreatepage.action, doeditpage.action); the page view shows the plugin's web-panels of the page banner
// (their context: the page, and the action when a plugin action shows the page).
// The page view is also the host's view /pages/viewpage.vm, which a plugin action overriding viewpage.action shows
// its page with (the action's permission check then applies). POST removehistoricalversion.action removes the historical version "pageId" of a page.
package hoststub.http;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.common.html.HtmlEscapers;

import hoststub.Host;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class PagesServlet extends HttpServlet {
    private final transient Host host;
    private final transient ActionServlet actions;
    private final transient hoststub.plugin.WebItemModules webItems;

    public PagesServlet(Host host, ActionServlet actions, hoststub.plugin.WebItemModules webItems) {
        this.host = host;
        this.actions = actions;
        this.webItems = webItems;
        actions.addHostView("/pages/viewpage.vm", (action, request) -> pageView(
                ((com.atlassian.confluence.pages.actions.AbstractPageAction) action).getPage(), request, action));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, IOException {
        if (actions.serves(request)) {
            actions.service((javax.servlet.ServletRequest) request, response);
        } else {
            super.service(request, response);
        }
    }

    /** the plugin's web-panels, e.g. its page messages in the page's banner (atl.page.metadata.banner) */
    private transient hoststub.plugin.WebPanelModules webPanels;

    @Override
    public void init() {
        webPanels = new hoststub.plugin.WebPanelModules(host);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"/viewpage.action".equals(request.getPathInfo())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            viewPage(request, response);
        } catch (ActionError e) {
            response.sendError(e.status, e.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            BasicAuthFilter.refuse(response);
            return;
        }
        request.setCharacterEncoding("UTF-8");
        try {
            Page page;
            switch (String.valueOf(request.getPathInfo())) {
                case "/createpage.action", "/docreatepage.action" -> page = createPage(request, user);
                case "/editpage.action", "/doeditpage.action" -> page = editPage(request, user);
                case "/labels.action" -> page = setLabels(request);
                case "/removehistoricalversion.action" -> page = removeHistoricalVersion(request);
                default -> throw new ActionError(HttpServletResponse.SC_NOT_FOUND, "no action " + request.getPathInfo());
            }
            response.setStatus(HttpServletResponse.SC_SEE_OTHER);
            response.setHeader("Location", request.getContextPath() + page.getUrlPath());
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().println(page.getId());
        } catch (ActionError e) {
            response.sendError(e.status, e.getMessage());
        }
    }

    /**
     * Only sign-in is checked before a page is created: no space permission is asked for, unlike
     * Confluence, whose create action requires the user's permission to add pages in that space.
     */
    private Page createPage(HttpServletRequest request, ConfluenceUser user) {
        Space space = host.getSpaceManager().getSpace(required(request, "spaceKey").trim());
        if (space == null) {
            throw new ActionError(HttpServletResponse.SC_NOT_FOUND, "no space " + request.getParameter("spaceKey"));
        }
        Page parent = null;
        if (request.getParameter("parentPageId") != null) {
            parent = page(request, "parentPageId");
            if (!parent.getSpaceKey().equals(space.getKey())) {
                throw new ActionError(HttpServletResponse.SC_BAD_REQUEST, "the parent page is in space " + parent.getSpaceKey());
            }
        }
        String content = request.getParameter("content");
        try {
            Page page = host.getPageManager().createPage(space, required(request, "title").trim(), content == null ? "" : content,
                    parent, user);
            if (request.getParameter("labels") != null) {
                host.getLabelManager().setLabels(page, labelNames(request.getParameter("labels")));
            }
            return page;
        } catch (IllegalArgumentException e) {
            throw new ActionError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Editing, like setting labels and removing a historical version, checks only that the user is
     * signed in, unlike Confluence, which requires edit permission on the page for these actions.
     */
    private Page editPage(HttpServletRequest request, ConfluenceUser user) {
        Page page = page(request, "pageId");
        String title = request.getParameter("title");
        try {
            return host.getPageManager().updatePage(page, title == null || title.isBlank() ? page.getTitle() : title.trim(),
                    required(request, "content"), user);
        } catch (IllegalArgumentException e) {
            throw new ActionError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    private Page setLabels(HttpServletRequest request) {
        Page page = page(request, "pageId");
        host.getLabelManager().setLabels(page, labelNames(request.getParameter("labels")));
        return page;
    }

    private Page removeHistoricalVersion(HttpServletRequest request) {
        Page version = host.getPageManager().getPage(id(request, "pageId"));
        if (version == null || version.isLatestVersion()) {
            throw new ActionError(HttpServletResponse.SC_BAD_REQUEST, "no historical version " + request.getParameter("pageId"));
        }
        host.getPageManager().removeHistoricalVersion(version);
        return (Page) version.getLatestVersion();
    }

    private void viewPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        AbstractPage page = host.getPageManager().getAbstractPage(id(request, "pageId"));
        if (page == null) {
            throw new ActionError(HttpServletResponse.SC_NOT_FOUND, "no page " + request.getParameter("pageId"));
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print(pageView(page, request, null));
    }

    /** the page's view; the web-panels get the page and the action showing it, if any */
    private String pageView(AbstractPage page, HttpServletRequest request, Object action) {
        String body = host.get(Renderer.class).render(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()));
        String labels = page.getLabels().stream().map(label -> "<li>" + escape(label.getName()) + "</li>").collect(Collectors.joining());
        String pageActions = webItems.getItems("system.content.action", page, page.getSpace(),
                AuthenticatedUserThreadLocal.get(), request.getParameterMap()).stream()
                .map(item -> "<li><a id=\"" + escape(item.linkId()) + "\" href=\"" + escape(request.getContextPath() + item.link()) + "\">"
                        + escape(item.label()) + "</a></li>").collect(Collectors.joining());
        java.util.Map<String, Object> panelContext = new java.util.HashMap<>(java.util.Map.of("page", page));
        if (action != null) {
            panelContext.put("action", action);
        }
        String banner = webPanels.render("atl.page.metadata.banner", panelContext);
        return "<!DOCTYPE html>\n<html><head><title>" + escape(page.getTitle()) + "</title></head><body>\n"
                + "<h1 id=\"title-text\">" + escape(page.getTitle()) + "</h1>\n"
                + "<div id=\"page-metadata-banner\">" + banner + "</div>\n"
                + "<div id=\"main-content\" class=\"wiki-content\">" + body + "</div>\n"
                + "<ul class=\"labels\">" + labels + "</ul>\n"
                + "<ul class=\"page-actions\">" + pageActions + "</ul>\n</body></html>\n";
    }

    private Page page(HttpServletRequest request, String parameter) {
        Page page = host.getPageManager().getPage(id(request, parameter));
        if (page == null || !page.isLatestVersion()) {
            throw new ActionError(HttpServletResponse.SC_NOT_FOUND, "no current page " + request.getParameter(parameter));
        }
        return page;
    }

    private static long id(HttpServletRequest request, String parameter) {
        try {
            return Long.parseLong(required(request, parameter).trim());
        } catch (NumberFormatException e) {
            throw new ActionError(HttpServletResponse.SC_BAD_REQUEST, parameter + " is not a number");
        }
    }

    private static String required(HttpServletRequest request, String parameter) {
        String value = request.getParameter(parameter);
        if (value == null || value.isBlank()) {
            throw new ActionError(HttpServletResponse.SC_BAD_REQUEST, parameter + " is required");
        }
        return value;
    }

    /** "a, B c" gives a, b, c: labels are lower case, separated by commas or blanks */
    private static List<String> labelNames(String text) {
        return Arrays.stream(text == null ? new String[0] : text.split("[,\\s]+"))
                .filter(name -> !name.isEmpty())
                .map(name -> name.toLowerCase(Locale.ROOT))
                .distinct()
                .collect(Collectors.toList());
    }

    private static String escape(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }

    private static final class ActionError extends RuntimeException {
        private final int status;

        ActionError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
