/*
 * Splits a colon-separated page reference into space key, page name and attribute, and rebuilds
 * the same text in toString.
 */
package com.brineren.confluence.util;

/**
 * Class PageReference - represents the reference to the Confluence page in the form pageName, SPACE_KEY:pageName or
 * SPACE_KEY:pageName:attribute
 *
 */

public class PageReference {

    private String spaceKey;
    private final String pageName;
    private String attribute;

    private PageReference(String pageName) {
        this.pageName = pageName;
    }

    private PageReference(String spaceKey, String pageName, String attribute) {
        this.spaceKey = spaceKey;
        this.pageName = pageName;
        this.attribute = attribute;
    }

    /**
     * reference must not be null; text without a colon becomes the page name alone.
     */
    public static PageReference parse(String reference) {
        String pageTitle, spaceKey, valueName = null;
        int nameix = reference.indexOf(":");
        if(nameix < 0)
            return new PageReference(reference);

        // A leading colon yields a reference with all three parts null, which toString renders as
        // null.
        if(nameix == 0 || reference.length() == 1)
            return new PageReference(null, null, null);

        int ix = reference.indexOf(':', nameix + 1);

        // With one colon, ix is -1: "DEV:Home" gives space DEV and page Home.
        if(ix < nameix) {
            spaceKey = reference.substring(0, nameix);
            pageTitle = reference.substring(nameix + 1);
        } else {
            spaceKey = reference.substring(0, nameix);
            pageTitle = reference.substring(nameix + 1, ix);
            // With two colons, "DEV:Home:owner" adds attribute owner. Anything after a third colon
            // stays in the attribute, and a trailing colon leaves it null.
            if(reference.length() > ix + 1)
                valueName = reference.substring(ix + 1);
        }

        return new PageReference(spaceKey, pageTitle, valueName);
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getPageName() {
        return pageName;
    }

    public String getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if(spaceKey != null) {
            sb.append(spaceKey).append(':');
        }

        sb.append(pageName);
        if(attribute != null)
            sb.append(':').append(attribute);
        return sb.toString();
    }
}
