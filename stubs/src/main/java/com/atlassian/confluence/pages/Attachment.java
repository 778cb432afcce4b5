// Stand-in for Confluence's attachment: a file attached to a page or blog post, with its versions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    @Override
    public String getType() {
        return "attachment";
    }

    private ContentEntityObject container;

    /** the file name, which is the attachment's title */
    public String getFileName() {
        return getTitle();
    }

    /** the page or blog post the file is attached to */
    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }
}
