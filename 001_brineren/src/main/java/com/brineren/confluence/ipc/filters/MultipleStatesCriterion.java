/*
 * Matches a page whose latest state name equals any entry of the configured array. Entries are
 * checked in order and the first hit returns true.
 */
package com.brineren.confluence.ipc.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

public class MultipleStatesCriterion extends AbstractStateCriterion {
    String[] states;

    public MultipleStatesCriterion(String[] states) {
        this.states = states;
    }

    /**
     * An empty array matches nothing. The page's state is the receiver of equals, so a null entry
     * simply fails to match.
     */
    protected boolean matches(AbstractPage page, PageState pageState) {
        String[] states = this.states;
        int count = states.length;

        for(int i = 0; i < count; ++i) {
            String state = states[i];
            if (pageState.getState().equals(state)) {
                return true;
            }
        }

        return false;
    }
}
