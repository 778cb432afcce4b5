// Stand-in for atlassian-renderer's URL link: a link to a URL with its text.
package com.atlassian.renderer.links;

public class UrlLink {
    private final String url;
    private final String linkBody;

    public UrlLink(String url, String linkBody) {
        this.url = url;
        this.linkBody = linkBody;
    }

    public String getUrl() {
        return url;
    }

    public String getLinkBody() {
        return linkBody;
    }

    @Override
    public String toString() {
        return "<a href=\"" + url + "\">" + linkBody + "</a>";
    }
}
