// Stand-in for Confluence's event: a blog post was saved as a new version; the original is the version before.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostUpdateEvent extends BlogPostEvent {
    private final BlogPost originalBlogPost;

    public BlogPostUpdateEvent(Object source, BlogPost blogPost, BlogPost originalBlogPost) {
        super(source, blogPost);
        this.originalBlogPost = originalBlogPost;
    }

    public BlogPost getOriginalBlogPost() {
        return originalBlogPost;
    }
}
