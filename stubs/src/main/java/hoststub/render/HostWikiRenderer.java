// Stand-in for the wiki markup renderer: finds the registered macros ({name:params}body{name} or {name:params})
// and calls them; other text becomes escaped HTML paragraphs, after the registered renderer components that render
// in the context's render mode rewrote it (their rendered markup is kept from the escaping).
package hoststub.render;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.google.common.html.HtmlEscapers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls the registered macros and turns the rest of the text into escaped paragraphs split at
 * blank lines; unlike atlassian-renderer, it applies no wiki formatting of its own, so bold,
 * headings, links and lists come out as literal escaped text unless a registered component
 * rewrites them.
 */
public class HostWikiRenderer implements WikiStyleRenderer {
    private static final Logger log = LoggerFactory.getLogger(HostWikiRenderer.class);
    static final Pattern MACRO = Pattern.compile("\\{([A-Za-z][\\w.-]*)(?::([^}]*))?}");

    private final Map<String, HostMacro> macros = new ConcurrentHashMap<>();
    private final java.util.List<com.atlassian.renderer.v2.components.RendererComponent> components = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** adds a component that rewrites the text outside macros, after the components added before it */
    public void registerComponent(com.atlassian.renderer.v2.components.RendererComponent component) {
        components.add(component);
    }

    public void registerMacro(String name, HostMacro macro) {
        macros.put(name, macro);
    }

    @Override
    public String convertWikiToXHtml(RenderContext context, String wiki) {
        String text = wiki == null ? "" : wiki;
        StringBuilder html = new StringBuilder();
        Matcher matcher = MACRO.matcher(text);
        int textStart = 0;
        int from = 0;
        while (matcher.find(from)) {
            String name = matcher.group(1);
            HostMacro macro = macros.get(name);
            if (macro == null) {
                from = matcher.end();
                continue;
            }
            appendParagraphs(html, text.substring(textStart, matcher.start()), context);
            String closing = "{" + name + "}";
            int close = text.indexOf(closing, matcher.end());
            String body = close < 0 ? null : text.substring(matcher.end(), close);
            html.append(execute(name, macro, parameters(matcher.group(2)), body, context));
            textStart = close < 0 ? matcher.end() : close + closing.length();
            from = textStart;
        }
        appendParagraphs(html, text.substring(textStart), context);
        return html.toString();
    }

    private static String execute(String name, HostMacro macro, Map<String, String> parameters, String body,
            RenderContext context) {
        try {
            return macro.execute(parameters, body, context);
        } catch (Exception e) {
            log.warn("macro {} failed", name, e);
            return "<div class=\"error\">" + escape("Error rendering macro '" + name + "': " + e.getMessage()) + "</div>";
        }
    }

    /** "a|k=v|b": named values by name, unnamed ones as "0", "1", … */
    static Map<String, String> parameters(String text) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (text == null || text.isBlank()) {
            return parameters;
        }
        int unnamed = 0;
        for (String part : text.split("\\|")) {
            int equals = part.indexOf('=');
            if (equals < 0) {
                parameters.put(String.valueOf(unnamed++), part.trim());
            } else {
                parameters.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            }
        }
        return parameters;
    }

    private void appendParagraphs(StringBuilder html, String text, RenderContext context) {
        for (String paragraph : text.split("\\n\\s*\\n")) {
            if (!paragraph.isBlank()) {
                html.append("<p>").append(renderText(paragraph.trim(), context)).append("</p>");
            }
        }
    }

    private String renderText(String text, RenderContext context) {
        if (context == null || components.isEmpty()) {
            return escape(text);
        }
        String rendered = text;
        for (com.atlassian.renderer.v2.components.RendererComponent component : components) {
            if (component.shouldRender(context.getRenderMode())) {
                rendered = component.render(rendered, context);
            }
        }
        return context.replaceRenderedContentTokens(escape(rendered));
    }

    private static String escape(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }
}
