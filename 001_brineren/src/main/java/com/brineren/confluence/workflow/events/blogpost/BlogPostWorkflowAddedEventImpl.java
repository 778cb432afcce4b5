package com.brineren.confluence.workflow.events.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.workflow.model.Workflow;

/**
 * The blog post was given its own workflow. The blog post is the event's source.
 */
public class BlogPostWorkflowAddedEventImpl extends BlogPostEvent {
    private final Workflow workflow;

    public BlogPostWorkflowAddedEventImpl(BlogPost blogPost, Workflow workflow) {
        super(blogPost, blogPost);
        this.workflow = workflow;
    }

    /**
     * @return The blog post's workflow as it was saved
     */
    public Workflow getWorkflow() {
        return workflow;
    }
}
