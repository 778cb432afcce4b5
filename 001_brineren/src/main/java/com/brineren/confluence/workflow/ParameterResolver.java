package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Gives the value of a workflow parameter for a page.
 */
public interface ParameterResolver {

    /**
     * The value of the named parameter on the page (the page's own value, else the space or global
     * default), or null when the page's workflows define no such parameter.
     */
    String getParameterValue(AbstractPage page, String parameterName);
}
