/*
 * Turns the actor and participant filters of a document-activity query into one Active Objects
 * where-clause with bound parameters. getQuery returns null unless at least one of the two lists
 * is non-empty, so callers must accept a null Query. Each non-empty list becomes its own Query,
 * and getQuery joins their clauses with AND and appends their parameters in the same order, so
 * placeholders and values stay aligned.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.report;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class UsersFilterBuilder implements FilterBuilder {
    @Override
    public Query build(InternalDocumentActivityQuery query) {
        return getQuery(query, false);
    }

    @Override
    public Query build(InternalDocumentActivityQuery query, boolean aliasRequired) {
        return getQuery(query, aliasRequired);
    }

    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        return shouldApplyToActors(query) || shouldApplyToParticipants(query);
    }

    public boolean shouldApplyToActors(InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        return filters != null && filters.getActors() != null && !filters.getActors().isEmpty();
    }

    public boolean shouldApplyToParticipants(InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        return filters != null && filters.getParticipants() != null && !filters.getParticipants().isEmpty();
    }

    private Query getQuery(InternalDocumentActivityQuery query, boolean aliasRequired) {
        if (!shouldApply(query)) {
            return null;
        }
        StringBuilder clause = new StringBuilder();
        List<Object> clauseParams = new ArrayList<>();
        InternalDocumentActivityQueryFilter filters = query.getFilters();

        // Actors come before participants, which keeps each ? in step with its value: with actors
        // [a] and participants [p, q] the clause reads ACTOR_ID IN (?) AND  (detail.VALUE IN (?,?)
        // AND detail.TYPE IN (...) ) and the parameters are [a, p, q].
        Stream.of(getActorsQuery(filters.getActors(), aliasRequired),
                getParticipantsQuery(filters.getParticipants())).filter(Objects::nonNull).forEach(userQuery -> {
            // The separator is added only once a clause is already present, so a lone sub-clause
            // has no leading AND.
            if (!clause.toString().isEmpty()) {
                clause.append(" AND ");
            }
            clause.append(userQuery.getWhereClause());
            Collections.addAll(clauseParams, userQuery.getWhereParams());
        });
        if (StringUtils.isEmpty(clause)) {
            return null;
        }
        return Query.select().where(clause.toString(), clauseParams.toArray());
    }

    private Query getActorsQuery(List<String> actors, boolean aliasRequired) {
        if (actors != null && !actors.isEmpty()) {
            StringBuilder clause = new StringBuilder();
            // A generic workflows user stands for all of the workflow app actors
            if (actors.removeIf(WorkflowsFeatureManagerImpl::isWorkflowsUser)) {
                actors.addAll(Arrays.asList(
                        "com.brineren.workflow",
                        "com.brineren.cloud.approvals",
                        "com.brineren.workflow.approvals"
                ));
            }

            String placeHolder = actors.stream().map(s -> "?").collect(Collectors.joining(","));
            // An empty list yields no actor clause at all, like a null list, so getQuery does not
            // AND an actor restriction in. With aliasRequired and actors [a, b] the clause is
            // "activity.ACTOR_ID IN (?,?)".
            clause.append(aliasRequired ? "activity." : "")
                    .append("ACTOR_ID")
                    .append(" IN (")
                    .append(placeHolder)
                    .append(")");
            return Query.select().where(clause.toString(), actors.toArray());
        }

        return null;
    }

    private Query getParticipantsQuery(List<String> participantIds) {
        if (Objects.isNull(participantIds) || participantIds.isEmpty()) {
            return null;
        }
        // The outer parentheses keep this clause's inner AND grouped when getQuery ANDs it after
        // the actor clause.
        StringBuilder clause = new StringBuilder(" (");
        String placeHolder = participantIds.stream().map(s -> "?").collect(Collectors.joining(","));
        // Only the participant ids are bound; the four assignment detail types are written into
        // the SQL as quoted literals, so a row matches only with both a listed id and one of those
        // types.
        clause.append("detail.VALUE IN (")
                .append(placeHolder)
                .append(") ")
                .append("AND ")
                .append("detail.TYPE IN ('")
                .append(ActionDetailType.APPROVAL_USER_ASSIGNED.getValue())
                .append("','")
                .append(ActionDetailType.APPROVAL_USER_UNASSIGNED.getValue())
                .append("','")
                .append(ActionDetailType.TASK_USER_ASSIGNED.getValue())
                .append("','")
                .append(ActionDetailType.TASK_USER_UNASSIGNED.getValue())
                .append("')");
        clause.append(" )");

        return Query.select().where(clause.toString(), participantIds.toArray());
    }
}
