package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.Page;

/**
 * Every approval of the page's current state was rejected.
 */
public class PageAllRejectEvent extends AbstractPageAllRejectEvent {
    public PageAllRejectEvent(Object src, Page page) {
        super(src, page);
    }
}
