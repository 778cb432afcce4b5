/*
 * Finds activity detail records for approval statistics in two passes. getActivityIds first
 * queries detail rows matching only the approval name and collects the ids of their parent
 * activities. buildQueryForApproval then builds the joined detail/activity query from the
 * remaining criteria and restricts it to those activity ids. When the first pass finds nothing, no
 * second query runs and an empty list is returned.
 */
package com.brineren.confluence.documentActivity.statistics.accessor;

import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.states.ApprovalStatsFiltersProcessor;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class ApprovalStatsAccessor extends ActiveObjectsAccessor implements WorkflowApprovalStatsRecordAccessor {

    private final ApprovalStatsFiltersProcessor approvalStatsFiltersProcessor = new ApprovalStatsFiltersProcessor();

    @Override
    public List<BaseActivityDetailsRecord> getApprovalStatsRecords(WorkflowStatsSearchCriteria criteria) {

        final Query query = buildQueryForApproval(criteria);

        if (Objects.isNull(query)){
            return new ArrayList<>();
        }

        // The result is a fixed-size list backed by the array from find, so callers cannot add to
        // or remove from it.
        return Arrays.asList(getAo().find(ActivityDetailsRecordEntity.class, query));
    }

    private Query buildQueryForApproval(WorkflowStatsSearchCriteria criteria) {

        List<String> activityIds = getActivityIds(criteria.getApprovalName());
        // Clears the name on the caller's own criteria object, so the filters applied in
        // buildBasicQuery see no approval name; the caller sees this change after the call
        // returns.
        criteria.setApprovalName(null);

        // With no matching activities there is nothing to put in the IN list, so null is returned
        // and getApprovalStatsRecords turns it into an empty list.
        if (activityIds.isEmpty()){
            return null;
        }

        // One placeholder per id, duplicates included; for ids a and b this yields "?,?".
        String placeholderCommaList = activityIds.stream()
                .map(id -> "?")
                .collect(Collectors.joining(","));

        final Query query = buildBasicQuery(criteria);
        // The IN condition is placed after the base clause, so its params must follow the base
        // params; e.g. base "X = ?" with [x] becomes "X = ? AND activity.ID IN (?,?)" with [x, a,
        // b].
        final String where = query.getWhereClause() + " AND activity.ID IN (" + placeholderCommaList + ")";
        List<Object> params = new ArrayList<>(Arrays.asList(query.getWhereParams()));
        params.addAll(activityIds);

        query.where(where, params.toArray());

        return query;
    }

    private Query buildBasicQuery(WorkflowStatsSearchCriteria criteria) {
        Query query = Query.select()
                .alias(ActivityDetailsRecordEntity.class, "detail")
                .alias(ActivityRecordEntity.class, "activity")
                .join(ActivityRecordEntity.class, "detail.ACTIVITY_ID = activity.ID");

        query = approvalStatsFiltersProcessor.addFiltersToQuery(query, criteria);
        return query;
    }

    @NotNull
    private List<String> getActivityIds(String approvalName) {
        Query query = Query.select()
                .alias(ActivityDetailsRecordEntity.class, "detail");

        query = approvalStatsFiltersProcessor.addFiltersToQuery(query, WorkflowStatsSearchCriteria.builder()
                .approvalName(approvalName)
                .build());

        // Each matching detail row contributes its activity's id, so an activity with several
        // matching rows appears more than once.
        final ActivityDetailsRecordEntity[] subQueryValue = getAo().find(ActivityDetailsRecordEntity.class, query);
        return Arrays.stream(subQueryValue)
                .map(activityDetailsRecordEntity -> activityDetailsRecordEntity.getActivity().getId())
                .collect(Collectors.toList());
    }
}
