/*
 * Holds one space's workflow settings as an immutable value built through the Lombok builder, with
 * each setting kept as display text and the log label and file name fixed for the class.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Support data with a space's workflow settings as shown to an administrator, written to
 * space_configuration_data.txt and logged as "space configuration".
 */
@Data
@Builder
public class SpaceConfigurationData implements SupportData {

    private final String workflowActivityAndDraftsVisibility;
    private final String tasksMode;
    private final String updateResetApproval;
    private final String defaultView;
    private final String publishedViewMacro;
    /**
     * When shown by the text presenter, each parameter prints on its own "- " line; a null list
     * prints as "null" after the name.
     */
    private final List<String> spaceParameters;
    private final String taskAssigneeNotification;
    private final String taskPageWatchersNotification;
    private final String approvalAssigneeNotification;
    private final String stateExpiredNotification;
    private final String readConfirmationNotification;

    @Override
    public String getLogClassName() {
        return "space configuration";
    }

    @Override
    public String getFilename() {
        return "space_configuration_data.txt";
    }
}
