/*
 * Runs workflow actions against a ValueStore: executeAction and doAction act directly, and
 * doAction may throw WorkflowException; the queueAction overloads take a trigger or a page and
 * action name.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.workflow.model.Trigger;

public interface WorkflowActionManager {

    public void executeAction(ValueStore valueStore, String action, String newEventName, RenderContext renderContext);

    public void doAction(Workflow workflow, ValueStore valueStore, Trigger trigger) throws WorkflowException;

    void queueAction(Workflow workflow, ValueStore valueStore, Trigger trigger);

    void queueAction(AbstractPage page, String action);

}
