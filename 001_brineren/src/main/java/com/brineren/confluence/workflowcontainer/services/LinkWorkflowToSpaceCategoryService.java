package com.brineren.confluence.workflowcontainer.services;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import java.util.List;

/**
 * Service class that handles the task to link a workflow to various spaces by category
 */

public interface LinkWorkflowToSpaceCategoryService {

    /**
     * Starts the task to link a workflow to a list of spaces
     *
     * @param workflowHandle the unique handle of a workflow
     * @param spaceKeys      the list of spaces
     *
     * @return the id of the task started
     */
    LongRunningTaskId startSpacesLinkedToWorkflowTask(String workflowHandle, List<String> spaceKeys);

    /**
     * Retrieve the label corresponding to a category of spaces
     *
     * @param spaceCategoryLabelLabelName the unique label name
     *
     * @return the label corresponding to a category of spaces
     */
    Label getSpaceCategoryLabel(String spaceCategoryLabelLabelName);

    /**
     * Gets the list of spaces to be linked to a global workflow by category
     *
     * @param workflowHandle the unique handle of a workflow
     * @param spaceCategoryLabel     the category of spaces
     *
     * @return the list of spaces
     */
    List<Space> getSpacesToBeLinkedToAGlobalWorkflow(String workflowHandle, Label spaceCategoryLabel);

}
