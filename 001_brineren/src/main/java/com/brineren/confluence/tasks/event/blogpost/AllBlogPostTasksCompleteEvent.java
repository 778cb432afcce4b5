/*
 * Wraps a blog post and its PageState in a BlogPostEvent that also implements
 * AllTasksCompleteEvent; the state is set once in the constructor and is only read afterwards,
 * through getState.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;

public class AllBlogPostTasksCompleteEvent extends BlogPostEvent implements AllTasksCompleteEvent {

    private final PageState state;

    public AllBlogPostTasksCompleteEvent(Object src, BlogPost blogPost, PageState state) {
        super(src, blogPost);
        this.state = state;
    }

    public PageState getState() {
        return state;
    }

}
