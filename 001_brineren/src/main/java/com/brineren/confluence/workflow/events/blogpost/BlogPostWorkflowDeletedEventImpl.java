package com.brineren.confluence.workflow.events.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.workflow.model.Workflow;

/**
 * The blog post had its own workflow removed. The blog post is the event's source.
 */
public class BlogPostWorkflowDeletedEventImpl extends BlogPostEvent {
    private final Workflow workflow;

    public BlogPostWorkflowDeletedEventImpl(BlogPost blogPost, Workflow workflow) {
        super(blogPost, blogPost);
        this.workflow = workflow;
    }

    /**
     * @return The blog post's workflow; null when it could not be read
     */
    public Workflow getWorkflow() {
        return workflow;
    }
}
