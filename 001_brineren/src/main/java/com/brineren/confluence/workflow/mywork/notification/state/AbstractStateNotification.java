/*
 * Shared base for state-level workflow notifications: it supplies the approval icon, the "state"
 * entity and ids built from the inherited page and event, leaving title, description and action to
 * subclasses.
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.workflow.mywork.notification.AbstractAdhocNotification;
import com.brineren.workflow.event.WorkflowEvent;

public abstract class AbstractStateNotification extends AbstractAdhocNotification {

    protected AbstractStateNotification(final WorkflowEvent event) {
        super(event);
    }

    @Override
    public String getIconUrlPath() {
        return "/download/resources/com.brineren.workflow/images/approval.gif";
    }

    @Override
    public String getEntity() {
        return "state";
    }

    /**
     * Same value as getGroupingId; String.hashCode can be negative, so page "7" can give an id
     * like "7--123".
     */
    @Override
    public String globalId() {
        return page.getIdAsString() + "-" + event.getState().getName().hashCode();
    }

    @Override
    public String getGroupingId() {
        return page.getIdAsString() + "-" + event.getState().getName().hashCode();
    }

}
