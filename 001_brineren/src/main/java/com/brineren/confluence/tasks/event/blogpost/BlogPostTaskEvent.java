/*
 * Base event for the blog post task events. It stores the post through BlogPostEvent and keeps the
 * page state and task as fixed fields that the subclasses' accessors and toString methods read.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

public class BlogPostTaskEvent extends BlogPostEvent {

    private final PageState state;
    private final PageTask task;

    public BlogPostTaskEvent(Object src, BlogPost blogPost, PageState state, PageTask task) {
        // Each subclass shown reaches BlogPostEvent through this call, so all of them share this
        // false flag.
        super(src, blogPost, false);
        this.state = state;
        this.task = task;
    }

    public PageState getState() {
        return state;
    }
    public PageTask getTask() {
        return task;
    }

    public AbstractPage getAbstractPage() {
        return getBlogPost();
    }
}
