// Stand-in for Confluence's REST API icon: the path of an image, such as a user's profile picture.
package com.atlassian.confluence.api.model.web;

public class Icon {
    private final String path;

    public Icon(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
