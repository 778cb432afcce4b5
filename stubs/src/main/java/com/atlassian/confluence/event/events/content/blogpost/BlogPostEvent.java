// Stand-in for Confluence's event about a blog post.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.BlogPost;

public abstract class BlogPostEvent extends ContentEvent {
    private final BlogPost blogPost;

    protected BlogPostEvent(Object source, BlogPost blogPost) {
        this(source, blogPost, false);
    }

    protected BlogPostEvent(Object source, BlogPost blogPost, boolean suppressNotifications) {
        super(source, suppressNotifications);
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }

    @Override
    public ContentEntityObject getContent() {
        return blogPost;
    }
}
