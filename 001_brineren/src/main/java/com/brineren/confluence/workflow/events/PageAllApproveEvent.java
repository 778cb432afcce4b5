package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.Page;

/**
 * Every approval of the page's current state was approved.
 */
public class PageAllApproveEvent extends AbstractPageAllApproveEvent {
    public PageAllApproveEvent(Object src, Page page) {
        super(src, page);
    }
}
