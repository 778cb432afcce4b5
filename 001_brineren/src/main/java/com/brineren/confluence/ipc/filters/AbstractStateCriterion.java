/*
 * Base filter criterion that accepts only page objects whose latest workflow state exists, and
 * hands the actual state test to subclasses. Both collaborators are static fields shared by every
 * instance. setStateAccessor must therefore be called before any matches call, or the lookup
 * dereferences a null field.
 */
package com.brineren.confluence.ipc.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;

import org.randombits.confluence.filtering.criteria.Criterion;

public abstract class AbstractStateCriterion implements Criterion {
    protected static StateAccessor stateAccessor;
    protected static InternalWorkflowParameterManager workflowParameterManager;

    abstract protected boolean matches(AbstractPage page, PageState state);

    /**
     * Non-page objects and pages with no recorded state return false without reaching the subclass
     * test.
     */
    public boolean matches(Object page) {
        if (!(page instanceof AbstractPage)) {
            return false;
        } else {
            PageState state = stateAccessor.getLatestState((AbstractPage)page);
            return state != null && this.matches((AbstractPage)page, state);
        }
    }

    /**
     * Replaces the accessor for every criterion at once, including instances created earlier.
     */
    public static void setStateAccessor(StateAccessor stateAccessor) {
        AbstractStateCriterion.stateAccessor = stateAccessor;
    }

    public static void setWorkflowParameterManager(InternalWorkflowParameterManager workflowParameterManager) {
        AbstractStateCriterion.workflowParameterManager = workflowParameterManager;
    }
}
