// Stand-in for Confluence's comment manager.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public interface CommentManager {
    /** adds a comment by the current user; parent null makes it a top-level comment */
    Comment addCommentToObject(ContentEntityObject content, Comment parent, String body);
}
