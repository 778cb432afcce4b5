package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;

/**
 * The findings of the pre-migration checks for spaces given by key.
 */
public interface ValidatePreFlightCheck {
    /**
     * Workflow pages of the spaces that carry direct or inherited restrictions.
     */
    List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(List<String> spaceKeys);

    /**
     * Spaces whose activity CSVs have not been attached.
     */
    List<ContentActivityCSVWorkflowRecord> getContentWithNoCSVAttachment(List<String> spaceKeys);
}
