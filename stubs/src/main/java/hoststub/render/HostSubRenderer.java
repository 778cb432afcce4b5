// Stand-in for atlassian-renderer's sub-renderer: renders wiki markup with the host's renderer and, for text,
// ends each paragraph or line break with a new line, drops the other HTML tags and decodes the entities.
package hoststub.render;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.SubRenderer;

import org.apache.commons.lang3.StringEscapeUtils;

public class HostSubRenderer implements SubRenderer {
    private final WikiStyleRenderer renderer;

    public HostSubRenderer(WikiStyleRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    @SuppressWarnings("deprecation")
    public String renderAsText(String wiki, RenderContext context) {
        String html = renderer.convertWikiToXHtml(context, wiki);
        String text = html.replaceAll("(?i)</p>|<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
        return StringEscapeUtils.unescapeHtml4(text).trim();
    }
}
