/*
 * Computes the maximum, minimum and average approval durations from document activity details.
 * Every public figure goes through getTimesToApprove. It validates the filter's spaces, dates,
 * approval name and, when needed, the assignee. It then builds a WorkflowStatsSearchCriteria for
 * either the full-approval duration or the assignee's time to approve, and summarizes the numeric
 * values of the matching records with UsageStatistics. Nothing is shared between calls beyond the
 * injected collaborators, so each figure runs its own validation and search.
 */
package com.brineren.confluence.documentActivity.statistics.service;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.statistics.accessor.WorkflowApprovalStatsRecordAccessor;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;
import com.brineren.confluence.documentActivity.statistics.validator.UsageStatsValidator;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.ApprovalStatsFilter;
import com.brineren.workflow.statistics.ApprovalStatsService;

import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Time to approve, from the document activity of one approval (the filter's approval name is
 * required; its state, when given, narrows it):
 * <ul>
 * <li>time elapsed for approval: from the state's start to the approval being fully approved,
 * optionally only where the given user gave the final approval;</li>
 * <li>time the assignee took to approve: from the given user's assignment to their approval (the
 * user is required).</li>
 * </ul>
 * The spaces need space admin permission (all spaces: global admin); the dates bound the moment
 * of the approval. Without any matching activity the figures are null.
 */
@Component
@ExportAsService
public class ApprovalStatsServiceImpl implements ApprovalStatsService {

    /**
     * Source of the approval activity details that the criteria are matched against.
     */
    private final WorkflowApprovalStatsRecordAccessor approvalStatsAccessor;
    private final UsageStatsValidator usageStatsValidator;
    /**
     * Used only to turn an assignee's user name into the user key that the records store.
     */
    private final UserAccessor userAccessor;

    public ApprovalStatsServiceImpl(WorkflowApprovalStatsRecordAccessor approvalStatsAccessor, UsageStatsValidator usageStatsValidator,
                                    @ComponentImport UserAccessor userAccessor) {
        this.approvalStatsAccessor = approvalStatsAccessor;
        this.usageStatsValidator = usageStatsValidator;
        this.userAccessor = userAccessor;
    }

    @Override
    public Long getMaximumTimeElapsedForApproval(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesToApprove(approvalStatsFilter, false);
        // A summary over no records would report Long.MIN_VALUE as its maximum, so no matching
        // activity gives null instead.
        return statistics.getCount() == 0 ? null : statistics.getMax();
    }

    @Override
    public Long getMinimumTimeElapsedForApproval(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesToApprove(approvalStatsFilter, false);
        return statistics.getCount() == 0 ? null : statistics.getMin();
    }

    @Override
    public Double getAverageTimeElapsedForApproval(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesToApprove(approvalStatsFilter, false);
        return statistics.getCount() == 0 ? null : statistics.getAverage();
    }

    @Override
    public Long getMaximumTimeAssigneeTookToApprove(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException {
        // Passing true switches the search to the assignee's own time to approve and makes the
        // assignee mandatory.
        LongSummaryStatistics statistics = getTimesToApprove(approvalStatsFilter, true);
        return statistics.getCount() == 0 ? null : statistics.getMax();
    }

    @Override
    public Long getMinimumTimeAssigneeTookToApprove(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesToApprove(approvalStatsFilter, true);
        return statistics.getCount() == 0 ? null : statistics.getMin();
    }

    @Override
    public Double getAverageTimeAssigneeTookToApprove(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesToApprove(approvalStatsFilter, true);
        return statistics.getCount() == 0 ? null : statistics.getAverage();
    }

    /**
     * The stored actor is the user's key, so the assignee's name is turned into it.
     */
    private LongSummaryStatistics getTimesToApprove(ApprovalStatsFilter filter, boolean byAssignee) throws WorkflowException {
        // All validation runs before the search; the list of spaces it returns supplies the space
        // ids for the criteria.
        List<Space> spaces = usageStatsValidator.validateSpaces(filter.getSpaceKeys());
        usageStatsValidator.validateDates(filter.getFromDate(), filter.getToDate());
        usageStatsValidator.validateApprovalName(filter.getApprovalName());
        String assigneeKey = null;
        // The assignee is checked and resolved when the figure is per assignee, and also for the
        // elapsed-for-approval figures when one is given. For example, byAssignee false with
        // assignee "jdoe" narrows the fully-approved records to those whose actor is jdoe's key.
        // An empty assignee there leaves assigneeKey null and the criteria unnarrowed.
        if (byAssignee || StringUtils.isNotEmpty(filter.getAssignee())) {
            usageStatsValidator.validateAssignee(filter.getAssignee());
            ConfluenceUser assignee = userAccessor.getUserByName(filter.getAssignee());
            assigneeKey = assignee.getKey().getStringValue();
        }

        // Per assignee, any approval subtype is accepted and the ASSIGNEE_TIME_TO_APPROVE detail
        // is read; otherwise only fully-approved actions with their APPROVAL_TIME_LAPSED detail
        // count. An empty state name becomes null so it does not narrow the search.
        WorkflowStatsSearchCriteria criteria = WorkflowStatsSearchCriteria.builder()
                .actionType(ActionType.Type.APPROVAL.getValue())
                .actionSubType(byAssignee ? null : ActionType.Subtype.APPROVAL_FULLY_APPROVED.getValue())
                .detailType(byAssignee ? ActionDetailType.ASSIGNEE_TIME_TO_APPROVE.getValue() : ActionDetailType.APPROVAL_TIME_LAPSED.getValue())
                .approvalName(filter.getApprovalName())
                .stateName(StringUtils.isEmpty(filter.getStateName()) ? null : filter.getStateName())
                .assignee(assigneeKey)
                .spaceIds(spaces.stream().map(Space::getId).collect(Collectors.toList()))
                .fromDate(filter.getFromDate())
                .toDate(filter.getToDate())
                .build();
        // Detail values "1000", " 3000 " and "abc" give count 2, min 1000, max 3000 and average
        // 2000.0, since values are trimmed and non-numbers dropped.
        return UsageStatistics.summarize(approvalStatsAccessor.getApprovalStatsRecords(criteria));
    }
}
