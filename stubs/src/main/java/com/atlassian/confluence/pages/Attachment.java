// Stand-in for Confluence's attachment: a file attached to a page or blog post, with its versions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    @Override
    public String getType() {
        return "attachment";
    }
}
