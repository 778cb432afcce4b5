/*
 * Computes the maximum, minimum and average time pages spent in a workflow state, from the
 * STATE_TIME_LAPSED details recorded when a state closed. Each public figure calls
 * getTimesInState, which validates the filter, builds the search criteria and summarizes the
 * matching values with UsageStatistics. Every figure is therefore a separate search.
 */
package com.brineren.confluence.documentActivity.statistics.service;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.statistics.accessor.WorkflowStatsRecordAccessor;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;
import com.brineren.confluence.documentActivity.statistics.validator.UsageStatsValidator;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.StateStatsFilter;
import com.brineren.workflow.statistics.StateStatsService;

import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Time in state, from the document activity: each time a page left a state, the activity that
 * closed that state recorded how long the page had been in it. The filter's state is required; its
 * spaces need space admin permission (all spaces: global admin); its dates bound the moment the
 * state was left. Without any matching activity the figures are null.
 */
@Component
@ExportAsService
public class StateStatsServiceImpl implements StateStatsService {

    /**
     * Searches the stored activity details by the criteria built in getTimesInState.
     */
    private final WorkflowStatsRecordAccessor stateStatsRecordAccessor;
    private final UsageStatsValidator usageStatsValidator;

    public StateStatsServiceImpl(WorkflowStatsRecordAccessor stateStatsRecordAccessor, UsageStatsValidator usageStatsValidator) {
        this.stateStatsRecordAccessor = stateStatsRecordAccessor;
        this.usageStatsValidator = usageStatsValidator;
    }

    @Override
    public Long getMaximumTimeElapsedInState(StateStatsFilter stateStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesInState(stateStatsFilter);
        // LongSummaryStatistics over nothing has count 0 and would report Long.MIN_VALUE as
        // maximum, Long.MAX_VALUE as minimum and 0.0 as average, hence the null.
        return statistics.getCount() == 0 ? null : statistics.getMax();
    }

    @Override
    public Long getMinimumTimeElapsedInState(StateStatsFilter stateStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesInState(stateStatsFilter);
        return statistics.getCount() == 0 ? null : statistics.getMin();
    }

    @Override
    public Double getAverageTimeElapsedInState(StateStatsFilter stateStatsFilter) throws WorkflowException {
        LongSummaryStatistics statistics = getTimesInState(stateStatsFilter);
        return statistics.getCount() == 0 ? null : statistics.getAverage();
    }

    private LongSummaryStatistics getTimesInState(StateStatsFilter filter) throws WorkflowException {
        // Spaces, dates and state are checked in this order before any search; the returned spaces
        // provide the ids the search is limited to.
        List<Space> spaces = usageStatsValidator.validateSpaces(filter.getSpaceKeys());
        usageStatsValidator.validateDates(filter.getFromDate(), filter.getToDate());
        usageStatsValidator.validateState(filter.getStateName());

        // Only STATE actions of subtype STATE_CLOSED carry the elapsed time, so the search asks
        // for those with the STATE_TIME_LAPSED detail. Unlike the approval figures, the state name
        // is passed as given, since validateState has just required it.
        WorkflowStatsSearchCriteria criteria = WorkflowStatsSearchCriteria.builder()
                .actionType(ActionType.Type.STATE.getValue())
                .actionSubType(ActionType.Subtype.STATE_CLOSED.getValue())
                .detailType(ActionDetailType.STATE_TIME_LAPSED.getValue())
                .stateName(filter.getStateName())
                .spaceIds(spaces.stream().map(Space::getId).collect(Collectors.toList()))
                .fromDate(filter.getFromDate())
                .toDate(filter.getToDate())
                .build();
        // For instance, closed-state durations 60000 and 180000 give max 180000, min 60000 and
        // average 120000.0.
        return UsageStatistics.summarize(stateStatsRecordAccessor.search(criteria));
    }
}
