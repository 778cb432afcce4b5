package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.BlogPost;

/**
 * Every approval of the blog post's current state was approved.
 */
public class BlogPostAllApproveEvent extends AbstractPageAllApproveEvent {
    public BlogPostAllApproveEvent(Object src, BlogPost blogPost) {
        super(src, blogPost);
    }
}
