/*
 * Per-operation context for workflow processing. It exposes the page and its earlier versions, the
 * page state, the triggering event, the page's workflows, a property map and an error message, and
 * adds resolution of value references to all of these. The admin override flag and
 * canAdminWorkflow let callers check for administrative rights.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.PageState;

import java.util.Map;
import java.util.Set;

public interface ValueStore  extends ValueReferenceResolver
{
    public abstract AbstractPage getPage();

    public abstract PageState getPageState();

    public abstract void resetPageState();

    public abstract Set<String> getInvolvedUsersNames();

    public abstract ConfluenceEvent getEvent();

    public abstract AbstractPage getPageByVersion(int version);

    public abstract PageWorkflows getPageWorkflows();

    public abstract void setPageWorkflows(PageWorkflows pageWorkflows);

    /**
     * Re-declared from ValueReferenceResolver with the same signature, so implementations satisfy
     * both types with one method.
     */
    public abstract String getValue(String key) throws WorkflowException;

    public abstract String replaceReferences(String text);

    public abstract void setProperty(String name, String value);

    /**
     * Takes a raw Map, so keys and values are not type-checked.
     */
    public abstract void putProperties(Map properties);

    public abstract Map getPropertiesMap();

    public abstract void setErrorMessage(String errorMessage);

    @Deprecated
    public abstract void setMetadataValue(AbstractPage page, String property, String text);

    public abstract String getParameterValue(AbstractPage pageObj, String parameterName);

    public abstract boolean isAdminOverride();

    public abstract void setPageState(PageState state);

    boolean canAdminWorkflow(ConfluenceUser user);

}
