// Stand-in for Confluence's renderer of stored content. The host stores wiki markup, so this renders with the host's
// wiki renderer in the render context of the conversion context, keeping the XHTML tags that stand in it (such as the
// plugin's own storage-format markup) as markup; user mentions ([~name]) become user links that carry the user's name
// in data-username. Before rendering, the registered transformers run over the body in turn.
package hoststub.render;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.google.common.html.HtmlEscapers;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostXhtmlRenderer implements Renderer {
    /** a mention as it stands in the escaped HTML of the wiki renderer */
    private static final Pattern MENTION = Pattern.compile("\\[~([^\\]\\s<>\"]+)]");
    /** a start, end or empty tag of an XHTML element */
    private static final Pattern TAG = Pattern.compile("</?[A-Za-z][\\w:.-]*(\\s[^<>]*)?/?>");
    /** what stands for such a tag while the wiki renderer renders the text around it */
    private static final Pattern TAG_TOKEN = Pattern.compile("\uE000(\\d+)\uE001");

    private final WikiStyleRenderer wikiRenderer;
    private final UserAccessor userAccessor;
    private final java.util.List<com.atlassian.confluence.content.render.xhtml.transformers.Transformer> transformers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** adds a transformer that runs after the ones added before it */
    public void registerTransformer(com.atlassian.confluence.content.render.xhtml.transformers.Transformer transformer) {
        transformers.add(transformer);
    }

    public HostXhtmlRenderer(WikiStyleRenderer wikiRenderer, UserAccessor userAccessor) {
        this.wikiRenderer = wikiRenderer;
        this.userAccessor = userAccessor;
    }

    @Override
    public String render(String storage, ConversionContext context) {
        RenderContext renderContext = context == null ? null : context.getPageContext();
        if (renderContext == null) {
            renderContext = new PageContext();
        }
        ConversionContext conversionContext = context == null ? new com.atlassian.confluence.content.render.xhtml.DefaultConversionContext(renderContext) : context;
        for (com.atlassian.confluence.content.render.xhtml.transformers.Transformer transformer : transformers) {
            try {
                storage = transformer.transform(new java.io.StringReader(storage == null ? "" : storage), conversionContext);
            } catch (com.atlassian.confluence.content.render.xhtml.XhtmlException e) {
                throw new IllegalStateException("transformer " + transformer.getClass().getName() + " failed", e);
            }
        }
        java.util.List<String> tags = new java.util.ArrayList<>();
        String wiki = TAG.matcher(storage == null ? "" : storage).replaceAll(tag -> {
            tags.add(tag.group());
            return "\uE000" + (tags.size() - 1) + "\uE001";
        });
        String html = TAG_TOKEN.matcher(wikiRenderer.convertWikiToXHtml(renderContext, wiki))
                .replaceAll(token -> Matcher.quoteReplacement(tags.get(Integer.parseInt(token.group(1)))));
        Matcher mention = MENTION.matcher(html);
        StringBuilder result = new StringBuilder();
        while (mention.find()) {
            mention.appendReplacement(result, Matcher.quoteReplacement(userLink(mention.group(1))));
        }
        mention.appendTail(result);
        return result.toString();
    }

    /** escapedName is HTML-escaped already; the link shows the user's full name, or the name of an unknown user */
    private String userLink(String escapedName) {
        ConfluenceUser user = userAccessor.getUserByName(StringEscapeUtils.unescapeHtml4(escapedName));
        String text = user != null && user.getFullName() != null
                ? HtmlEscapers.htmlEscaper().escape(user.getFullName()) : escapedName;
        return "<a class=\"confluence-userlink user-mention\" data-username=\"" + escapedName + "\">" + text + "</a>";
    }
}
