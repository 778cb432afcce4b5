/*
 * Declares three report lookups, each taking a space key, a state name and a sort, returning an
 * iterator over matching content and able to throw WorkflowException.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.ReportSort;

import java.util.Iterator;

/**
 * Interface for workflow reports
 */
public interface WorkflowReportService {
    Iterator<ContentEntityObject> getContentByState(String spaceKey, String stateName, ReportSort sortByColumns) throws WorkflowException;

    Iterator<ContentEntityObject> getChildrenByState(String spaceKey, String stateName, ReportSort sortByColumns) throws WorkflowException;

    Iterator<ContentEntityObject> getAssignedContent(String spaceKey, String stateName, ReportSort sortByColumns) throws WorkflowException;
}
