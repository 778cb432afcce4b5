/*
 * Pairs a page with its own copy of the workflow parameters. Later changes to the caller's list
 * therefore do not reach it. Readers get an unmodifiable view, whether they take the whole list,
 * iterate, or look up one parameter by a case-insensitive name scan.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The workflow parameters that apply to a page, with their values for it, in the order the
 * workflows define them.
 */
public class PageWorkflowParameters implements Iterable<WorkflowParameter> {

    private final AbstractPage page;
    private final List<WorkflowParameter> parameters;

    public PageWorkflowParameters(AbstractPage page, List<? extends WorkflowParameter> parameters) {
        this.page = page;
        // A null list becomes empty, so isEmpty, lookups and iteration work without checks.
        this.parameters = parameters == null ? new ArrayList<>() : new ArrayList<>(parameters);
    }

    public AbstractPage getPage() {
        return page;
    }

    public List<WorkflowParameter> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    /**
     * The parameter with the name (ignoring case), or null.
     */
    public WorkflowParameter getParameter(String name) {
        // The linear scan returns the first match, so with "Reviewer" and "reviewer" the earlier
        // one wins; entries without a name are skipped.
        for (WorkflowParameter parameter : parameters) {
            if (parameter.getName() != null && parameter.getName().equalsIgnoreCase(name)) {
                return parameter;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return parameters.isEmpty();
    }

    @Override
    public Iterator<WorkflowParameter> iterator() {
        // Iterating the unmodifiable view makes the iterator's remove throw instead of changing
        // the list.
        return getParameters().iterator();
    }

    @Override
    public String toString() {
        return "PageWorkflowParameters{" + page + ", " + parameters.size() + " parameters}";
    }
}
