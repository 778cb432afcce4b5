// Stand-in for atlassian-renderer's component of embedded attachments: each !file! (or !file|options!) of the
// text becomes the attachment of the rendered page, at its latest version, shown as an image.
package com.atlassian.renderer.v2.components;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.google.common.html.HtmlEscapers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmbeddedRendererComponent implements RendererComponent {
    /** group 1 the opening "!", group 2 the reference: the file name, then options after "|" */
    private static final Pattern EMBEDDED = Pattern.compile("(?<![\\w!])(!)([^\\s!][^!\\n]*?)!");

    @Override
    public boolean shouldRender(RenderMode renderMode) {
        return renderMode.renderImages();
    }

    @Override
    public String render(String wiki, RenderContext context) {
        Matcher matcher = EMBEDDED.matcher(wiki);
        StringBuffer buffer = new StringBuffer();
        int from = 0;
        while (matcher.find()) {
            buffer.append(wiki, from, matcher.start());
            appendSubstitution(buffer, context, matcher);
            from = matcher.end();
        }
        buffer.append(wiki.substring(from));
        return buffer.toString();
    }

    public void appendSubstitution(StringBuffer buffer, RenderContext context, Matcher matcher) {
        String fileName = matcher.group(2).split("\\|")[0].trim();
        ContentEntityObject entity = context instanceof PageContext ? ((PageContext) context).getEntity() : null;
        buffer.append(context.addRenderedContent(embed(entity, fileName, null)));
    }

    /**
     * The markup of an embedded attachment of the content: an image of its download path, at the given version or
     * the latest one when null.
     */
    public static String embed(ContentEntityObject content, String fileName, String version) {
        String path = "/download/attachments/" + (content == null ? "0" : content.getLatestVersion().getIdAsString()) + "/"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20")
                + (version == null ? "" : "?version=" + URLEncoder.encode(version, StandardCharsets.UTF_8));
        return "<span class=\"confluence-embedded-file-wrapper\"><img class=\"confluence-embedded-image\" src=\""
                + HtmlEscapers.htmlEscaper().escape(path) + "\" alt=\"" + HtmlEscapers.htmlEscaper().escape(fileName) + "\"></span>";
    }
}
