package com.brineren.confluence.workflow.events.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;

/**
 * The workflow history (states, approvals, tasks) of the blog post was deleted. The blog post is the
 * event's source.
 */
public class BlogPostWorkflowHistoryDeletedEventImpl extends BlogPostEvent {
    public BlogPostWorkflowHistoryDeletedEventImpl(BlogPost blogPost) {
        super(blogPost, blogPost);
    }
}
