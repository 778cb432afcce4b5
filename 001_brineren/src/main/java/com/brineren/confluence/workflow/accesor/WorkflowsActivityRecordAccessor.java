/*
 * Declares lookups of workflow activity: a list over all spaces, the content with activity in one
 * space, and yes-or-no checks for a space id or a single page.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

import java.util.List;

public interface WorkflowsActivityRecordAccessor {

    List<WorkflowActivityRecord> findAllWorkflowActivity();

    List<PageActivityRecord> findAllWorkflowActivityBySpace(final Long spaceId);

    boolean hasWorkflowActivity(final Long spaceId);

    boolean hasWorkflowActivity(final AbstractPage content);
}
