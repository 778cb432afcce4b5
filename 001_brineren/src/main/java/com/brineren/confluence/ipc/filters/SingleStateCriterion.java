/*
 * Matches a page whose latest state name equals the one given at construction; pages without a
 * state are already rejected by the base class.
 */
package com.brineren.confluence.ipc.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

public class SingleStateCriterion extends AbstractStateCriterion {
    private final String state;

    public SingleStateCriterion(String state) {
        this.state = state;
    }

    protected boolean matches(AbstractPage page, PageState pageState) {
        return pageState.getState().equals(this.state);
    }
}
