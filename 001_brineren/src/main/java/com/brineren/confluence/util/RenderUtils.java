package com.brineren.confluence.util;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering helpers for workflow markup and page content.
 */
public final class RenderUtils {
    private static final Logger log = LoggerFactory.getLogger(RenderUtils.class);

    private static final Pattern HTML_MACRO = Pattern.compile("\\{(html|html-include)([:}])", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT_TAG = Pattern.compile("<(\\s*/?\\s*script)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT_URL = Pattern.compile("(java|vb)script(\\s*):", Pattern.CASE_INSENSITIVE);

    private RenderUtils() {
    }

    /**
     * Makes wiki text safe from script: raw HTML macros are escaped so they show as text, script
     * tags are escaped, and script URLs lose their colon. For example "[x|javascript:alert(1)]"
     * becomes a link to "javascript&#58;alert(1)", which does nothing.
     */
    public static String javaScriptBlock(String wiki) {
        if (wiki == null) {
            return null;
        }
        String result = HTML_MACRO.matcher(wiki).replaceAll("\\\\{$1$2");
        result = SCRIPT_TAG.matcher(result).replaceAll("&lt;$1");
        result = SCRIPT_URL.matcher(result).replaceAll("$1script$2&#58;");
        return result;
    }

    /**
     * Renders the template's content in the given context.
     */
    public static String renderContent(PageTemplate pageTemplate, RenderContext renderContext) {
        if (pageTemplate == null || pageTemplate.getContent() == null) {
            return "";
        }
        return getRenderer().convertWikiToXHtml(renderContext, pageTemplate.getContent());
    }

    /**
     * Renders the page's body in the given page context.
     *
     * @throws WorkflowException when the body cannot be rendered
     */
    public static String renderContent(AbstractPage page, PageContext context) throws WorkflowException {
        if (page == null) {
            throw new WorkflowException("no page to render");
        }
        try {
            return getRenderer().convertWikiToXHtml(context != null ? context : page.toPageContext(), page.getBodyAsString());
        } catch (RuntimeException e) {
            log.warn("rendering " + page + " failed", e);
            throw new WorkflowException("could not render " + page + ": " + e.getMessage());
        }
    }

    private static WikiStyleRenderer getRenderer() {
        return PluginContainerManager.getComponent(WikiStyleRenderer.class);
    }
}
