// Stand-in for Confluence's comment on a page or blog post: its body, author, time and the comment it answers.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/**
 * Unlike Confluence's Comment, this is a plain class rather than ContentEntityObject content, and
 * its creation date is fixed at construction.
 */
public class Comment {
    private final ContentEntityObject container;
    private final Comment parent;
    private final String body;
    private final ConfluenceUser creator;
    private final Date creationDate = new Date();

    public Comment(ContentEntityObject container, Comment parent, String body, ConfluenceUser creator) {
        this.container = container;
        this.parent = parent;
        this.body = body;
        this.creator = creator;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public Comment getParent() {
        return parent;
    }

    public String getBodyAsString() {
        return body;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public String toString() {
        return "Comment[" + (creator == null ? "anonymous" : creator.getName()) + " on " + container + "]";
    }
}
