package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.BlogPost;

/**
 * Every approval of the blog post's current state was rejected.
 */
public class BlogPostAllRejectEvent extends AbstractPageAllRejectEvent {
    public BlogPostAllRejectEvent(Object src, BlogPost blogPost) {
        super(src, blogPost);
    }
}
