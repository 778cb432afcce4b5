/*
 * Runs one query for state statistics. It selects detail rows joined to their parent activity and
 * narrows them with whatever filters the processor derives from the criteria. A null query from
 * the processor gives an empty result without touching the database.
 */
package com.brineren.confluence.documentActivity.statistics.accessor;

import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.states.StateStatsFiltersProcessor;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateStatsRecordAccessor extends ActiveObjectsAccessor implements WorkflowStatsRecordAccessor {
    private final static Logger log = LoggerFactory.getLogger(StateStatsRecordAccessor.class);

    private final StateStatsFiltersProcessor statsFiltersProcessor = new StateStatsFiltersProcessor();

    @Override
    public List<BaseActivityDetailsRecord> search(WorkflowStatsSearchCriteria criteria) {
        Query query = Query.select()
                .alias(ActivityDetailsRecordEntity.class, "detail")
                .alias(ActivityRecordEntity.class, "activity")
                .join(ActivityRecordEntity.class, "detail.ACTIVITY_ID = activity.ID");

        query = statsFiltersProcessor.addFiltersToQuery(query, criteria);

        // The empty case is an immutable list; otherwise the list is a fixed-size view over the
        // array returned by find.
        return Objects.nonNull(query) ? Arrays.asList(getAo().find(ActivityDetailsRecordEntity.class, query)) : Collections.emptyList();
    }
}
