/*
 * Wraps a page comment as an activity: the creator's name and creation date go to the base class,
 * and the body text becomes the activity comment.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.pages.Comment;
import com.brineren.confluence.states.model.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * A comment added to a page, shown as an activity: its author, date and text.
 */
public class CommentActivity extends Activity {

    private final Comment comment;

    public CommentActivity(Comment comment) {
        // A comment without a creator gives a null user name.
        super(comment.getCreator() != null ? comment.getCreator().getName() : null, comment.getCreationDate());
        setComment(comment.getBodyAsString());
        this.comment = comment;
    }

    public Comment getPageComment() {
        return comment;
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "comment";
    }

    /**
     * A new empty map is returned on every call, so changes made by callers are not kept.
     */
    @Override
    public Map<String, String> getAttributes() {
        return new HashMap<>();
    }
}
