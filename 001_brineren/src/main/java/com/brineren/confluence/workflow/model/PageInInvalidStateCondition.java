package com.brineren.confluence.workflow.model;

import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;

/**
 * Holds when the page has a recorded state that its workflows do not define (for example after
 * the state was renamed or removed), so the page can be moved back into the workflow.
 */
public class PageInInvalidStateCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "invalidstate";

    public PageInInvalidStateCondition() {
        super(false, "true");
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected boolean test(ValueStore valueStore) {
        PageState pageState = valueStore.getPageState();
        if (pageState == null) {
            return false;
        }
        PageWorkflows pageWorkflows = valueStore.getPageWorkflows();
        return pageWorkflows == null || pageWorkflows.getState(pageState.getState()) == null;
    }

    @Override
    public boolean isApplicableToProduct() {
        return false;
    }
}
