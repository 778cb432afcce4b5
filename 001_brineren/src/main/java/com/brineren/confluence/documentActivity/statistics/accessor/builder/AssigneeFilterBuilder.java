/*
 * Turns an assignee in the criteria into a where fragment on the activity's actor id, or null when
 * there is none.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.Objects;

import net.java.ao.Query;

public class AssigneeFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {

        if (!Objects.isNull(criteria) && !Objects.isNull(criteria.getAssignee())){
            return Query.select().where("activity.ACTOR_ID = ?", criteria.getAssignee());
        }

      return null;
    }
}
