// Stand-in for atlassian-core's XML helper: escaping text for XML element content and attribute values.
package com.atlassian.core.util;

public final class XMLUtils {
    private XMLUtils() {
    }

    /** replaces the five XML special characters by their entities; null gives null */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
