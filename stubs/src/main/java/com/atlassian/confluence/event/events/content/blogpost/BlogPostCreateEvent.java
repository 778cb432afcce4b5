// Stand-in for Confluence's event: a blog post was created.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent extends BlogPostEvent {
    public BlogPostCreateEvent(Object source, BlogPost blogPost) {
        super(source, blogPost);
    }
}
