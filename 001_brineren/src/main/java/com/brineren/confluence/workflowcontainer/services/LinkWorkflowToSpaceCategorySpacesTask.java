/*
 * Background job that links one workflow to each of a list of space keys, counting successes and
 * failures and updating progress after every key. runInternal fetches the spaces already linked to
 * the workflow once, then checks each key against that snapshot and against the space-workflow
 * setting before activating the workflow in a transaction through the inner callback. The callback
 * reports failure by returning true, and the loop adds that to the error count. The final status
 * and completion flag depend only on whether any key failed.
 */
package com.brineren.confluence.workflowcontainer.services;

import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task class to link a workflow to a list of spaces
 * It runs as a background task showing the progress of the completion
 */

class LinkWorkflowToSpaceCategorySpacesTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(LinkWorkflowToSpaceCategorySpacesTask.class);

    private final String workflowHandle;
    private final List<String> spaceKeys;
    /**
     * spaceCount drives the percentage; after each key it equals linkedCount plus errorCount.
     */
    private int spaceCount = 0;
    private int linkedCount = 0;
    private int errorCount = 0;
    /**
     * Filled at the start of runInternal and never updated, so hasThisSpaceTheGlobalWorkflowLinked
     * only works after that point. Spaces linked during this run are not added, so a key listed
     * twice passes the check both times and activation is attempted again.
     */
    private List<String> alreadyLinkedSpaces;

    private final LinkedTemplateManager linkedTemplateManager;
    private final TransactionTemplate transactionTemplate;
    private final WorkflowService workflowService;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final ComalaI18nBean comalaI18nBean;

    public LinkWorkflowToSpaceCategorySpacesTask(String workflowHandle,
                                          LinkedTemplateManager linkedTemplateManager,
                                          List<String> spaceKeys,
                                          TransactionTemplate transactionTemplate,
                                          WorkflowService workflowService,
                                          WorkflowConfigurationManager workflowConfigurationManager,
                                          ComalaI18nBean comalaI18nBean) {
        this.workflowHandle = workflowHandle;
        this.spaceKeys = spaceKeys;
        this.linkedTemplateManager = linkedTemplateManager;
        this.transactionTemplate = transactionTemplate;
        this.workflowService = workflowService;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    protected void runInternal() {
        // The total is set before the loop so each percentage has a denominator. An empty key list
        // skips the loop, leaves errorCount at 0 and ends as successful with nothing linked.
        int totalSpaces = spaceKeys.size();
        progress.setTotalObjects(totalSpaces);
        log.debug("'{}' started to link workflow with '{}' workflow-handle to {} spaces", getName(), workflowHandle, spaceKeys.size());

        alreadyLinkedSpaces = linkedTemplateManager.getLinkedSpaces(workflowService.getNameFromHandle(null, workflowHandle));

        for (String spaceKey : spaceKeys) {
            boolean error;
            // Checks run in this order, so a space that is both barred and already linked is
            // logged as barred. Neither check opens a transaction; only the last branch does.
            if (!areWorkflowsAllowedInSpace(spaceKey)) {
                error = true;
                log.error("Error linking workflow '{}' to space '{}': Space Workflows not allowed in that space", workflowHandle, spaceKey);
            } else if (hasThisSpaceTheGlobalWorkflowLinked(spaceKey)) {
                error = true;
                log.error("Error linking workflow '{}' to space '{}': Workflow is already linked to that space", workflowHandle, spaceKey);
            } else {
                LinkWorkflowToSpaceTransactionCallback tc = new LinkWorkflowToSpaceTransactionCallback(spaceKey, workflowHandle);
                // The callback result comes back as an Object and is cast; true means activation
                // failed.
                error = (Boolean) transactionTemplate.execute(tc);
            }
            if (error) {
                errorCount++;
                log.debug("Workflow with '{}' workflow-handle failed to be linked to space with '{}' spacekey", workflowHandle, spaceKey);
            } else {
                linkedCount++;
                log.debug("Workflow with '{}' workflow-handle linked successfully to space with '{}' spacekey", workflowHandle, spaceKey);
            }

            spaceCount++;
            // For example, after 3 of 4 keys the percentage is 75.
            progress.setPercentage(spaceCount, totalSpaces);
            // The status is rewritten on every pass so a poller sees running counts; the message
            // arguments are total, linked and errors in that order.
            progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.global.category.link.task.status.in-progress", new Object[]{totalSpaces, linkedCount, errorCount}));
        }

        log.debug("'{}' finished - Workflow with '{}' workflow-handle was linked/failed '{}/{}' from a total of '{}' spaces", getName(), workflowHandle, linkedCount, errorCount, totalSpaces);

        // A single failure marks the whole task unsuccessful even when other spaces were linked;
        // for example 5 keys with 4 linked and 1 failed gives the errors message with 5, 4, 1.
        if (errorCount == 0) {
            progress.setCompletedSuccessfully(true);
            progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.global.category.link.task.status.completed.successful", new Object[]{totalSpaces, linkedCount}));
        } else {
            progress.setCompletedSuccessfully(false);
            progress.setStatus(comalaI18nBean.getText("com.brineren.workflow.global.category.link.task.status.completed.errors", new Object[]{totalSpaces, linkedCount, errorCount}));
        }
    }

    private boolean areWorkflowsAllowedInSpace(String spaceKey) {
        return workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(spaceKey);
    }

    private boolean hasThisSpaceTheGlobalWorkflowLinked(String spaceKey) {
        return alreadyLinkedSpaces.contains(spaceKey);
    }

    @Override
    public String getName() {
        // Localized through the i18n bean; it also appears in the start and finish debug logs.
        return comalaI18nBean.getText("com.brineren.workflow.global.category.link.task.name");
    }

    /**
     * A non-static inner class, so it uses the outer task's workflowService and logger. It returns
     * false on success and true on failure, the inverse of a success flag. Only WorkflowException
     * is caught; any other exception leaves doInTransaction, the transaction template and
     * runInternal, ending the loop early.
     */
    private class LinkWorkflowToSpaceTransactionCallback implements TransactionCallback {
        private final String spaceKey;
        private final String workflowHandle;

        LinkWorkflowToSpaceTransactionCallback(String spaceKey, String workflowHandle) {
            this.spaceKey = spaceKey;
            this.workflowHandle = workflowHandle;
        }

        @Override
        public Boolean doInTransaction() {
            try {
                workflowService.activateWorkflow(spaceKey, workflowHandle);
                return false;
            } catch (WorkflowException e) {
                log.error("Error linking workflow '{}' to space '{}': {}", workflowHandle, spaceKey, e);
                return true;
            }
        }
    }
}
