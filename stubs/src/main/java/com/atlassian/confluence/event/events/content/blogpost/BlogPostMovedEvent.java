// Stand-in for Confluence's event: a blog post was moved to another space; the old space is where it was.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.spaces.Space;

public class BlogPostMovedEvent extends BlogPostEvent {
    private final Space oldSpace;

    public BlogPostMovedEvent(Object source, BlogPost blogPost, Space oldSpace) {
        super(source, blogPost);
        this.oldSpace = oldSpace;
    }

    public Space getOldSpace() {
        return oldSpace;
    }
}
