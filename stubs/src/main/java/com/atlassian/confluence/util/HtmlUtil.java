// Stand-in for Confluence's HTML helpers: URL-encode a value, HTML-escape a text.
package com.atlassian.confluence.util;

import com.google.common.html.HtmlEscapers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class HtmlUtil {
    /** the instance views reach as $htmlUtil */
    public HtmlUtil() {
    }

    public static String urlEncode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String htmlEncode(String text) {
        return text == null ? "" : HtmlEscapers.htmlEscaper().escape(text);
    }
}
