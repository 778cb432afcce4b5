package com.brineren.confluence.adhoc;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * The page's own (adhoc) workflow: its markup is kept with the page, and it is rendered into a
 * workflow on each read.
 */
public interface AdhocWorkflowManager {

    /**
     * @return whether the configuration allows a workflow of its own on this page
     */
    boolean isAdhocWorkflowAllowed(AbstractPage page);

    /**
     * @return whether the page has a stored workflow of its own; a read failure counts as none
     */
    boolean hasWorkflow(AbstractPage page);

    /**
     * @return a new workflow with the single state "Tasks"
     */
    Workflow createDefaultTaskAdhocWorkflow(AbstractPage page) throws WorkflowException;

    /**
     * @return the system empty workflow, renamed
     */
    Workflow createEmptyWorkflow(String name) throws WorkflowException;

    /**
     * Validates and stores the workflow as the page's own, optionally setting the page to its
     * initial state.
     *
     * @return the workflow rendered back from what was stored, or null if nothing was stored
     */
    Workflow savePageWorkflow(AbstractPage page, Workflow workflow, boolean setInitialState) throws WorkflowException;

    /**
     * Adds a new assignable, taskable state after the named state of the page's workflow.
     */
    void addState(AbstractPage page, String currentStateName, String stateName) throws WorkflowException;

    /**
     * Adds a task to the named state of the page's workflow.
     */
    void addTask(AbstractPage page, String currentStateName, PageTask task) throws WorkflowException;

    /**
     * Removes the page's own workflow.
     */
    void removeWorkflow(AbstractPage content);

    /**
     * @return the page's own workflow, or null when it has none
     */
    Workflow getPageWorkflow(AbstractPage page) throws WorkflowException;

    /**
     * @param addHandle whether the workflow's key is set to the page id
     * @return the page's own workflow, or null when it has none
     */
    Workflow getPageWorkflow(AbstractPage page, boolean addHandle) throws WorkflowException;

    /**
     * @return the workflow the markup renders to
     */
    Workflow parseWorkflowMarkup(String workflowMarkup) throws WorkflowException;
}
