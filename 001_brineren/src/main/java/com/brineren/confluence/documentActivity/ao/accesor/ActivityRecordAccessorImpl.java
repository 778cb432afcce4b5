/*
 * Stores, queries and updates activity records through Active Objects, and create maps each field
 * of a record to its column and saves the row. The main search sets limit, order and offset, joins
 * the detail table when FiltersProcessor asks for it, and lets that processor add the remaining
 * filters. The deprecated search builds a where clause from page id, state id and state name only.
 * The approval search runs a joined query to collect matching activity ids, then reloads those ids
 * newest first. update reuses the deprecated search to find a page's records and moves them to a
 * new space inside one transaction.
 */
package com.brineren.confluence.documentActivity.ao.accesor;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.ao.ActivityDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityUpdateCriteria;
import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.accesor.builder.ApprovalsFiltersProcessor;
import com.brineren.confluence.documentActivity.ao.accesor.builder.FiltersProcessor;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActivityRecordAccessorImpl extends ActiveObjectsAccessor implements ActivityRecordAccessor {
    private static final Logger log = LoggerFactory.getLogger(ActivityRecordAccessorImpl.class);

    /**
     * Both processors are built in the constructor rather than injected; only the filter processor
     * needs the space manager.
     */
    private final FiltersProcessor filterProcessor;
    private final ApprovalsFiltersProcessor approvalsFiltersProcessor;
    public ActivityRecordAccessorImpl(@ComponentImport SpaceManager spaceManager) {
        this.filterProcessor = new FiltersProcessor(spaceManager);
        this.approvalsFiltersProcessor = new ApprovalsFiltersProcessor();

    }

    /**
     * Copies every field of the record into its column, then saves. The returned entity is the
     * stored row, not the input object.
     */
    @Override
    public ActivityRecordEntity create(BaseActivityRecord content) {
        ActivityRecordEntity entity = getAo().create(ActivityRecordEntity.class, new DBParam(ACTION_SUBTYPE_FIELD, content.getActionSubtype())
                , new DBParam(ACTION_TYPE_FIELD, content.getActionType())
                , new DBParam(ACTOR_ID_FIELD, content.getActorId())
                , new DBParam(SPACE_ID_FIELD, content.getSpaceId())
                , new DBParam(FINAL_VERSION_FIELD, content.isFinalVersion())
                , new DBParam(MOMENT_FIELD, content.getMoment())
                , new DBParam(PAGE_ID_FIELD, content.getPageId())
                , new DBParam(PAGE_VERSION_FIELD, content.getPageVersion())
                , new DBParam(STATE_ID_FIELD, content.getStateId())
                , new DBParam(STATE_NAME_FIELD, content.getStateName())
                , new DBParam(TARGET_ATTACHMENTS_FIELD, content.getTargetAttachments())
                , new DBParam(APP_VERSION_FIELD, content.getAppVersion())
                ,new DBParam(ORIGIN_FIELD, content.getOrigin())
        );
        entity.save();
        if (log.isDebugEnabled()) {
            log.debug("Activity record has been created: \n" + content);
        }
        return entity;
    }

    /**
     * Query activity records on database by an activity search criteria that match
     *
     * @param criteria {@link InternalDocumentActivityQuery}
     * @return {@link List<BaseActivityRecord>}
     */
    @Override
    public List<BaseActivityRecord> search(InternalDocumentActivityQuery criteria) {
        // Runs the query inside an Active Objects transaction. A null query from the builder
        // yields an empty mutable list.
        return getAo().executeInTransaction(() -> {
            Query query = buildQuery(criteria);
            if (log.isDebugEnabled()) {
                log.debug(MessageFormat.format("Executing AO sql query with this where: {0} with this params: {1} with this join: {2}", query.getWhereClause(), query.getWhereParams(), query.getJoins()));
            }
            return query != null ? Arrays.asList(getAo().find(ActivityRecordEntity.class, query)) : new ArrayList<>();
        });
    }

    /**
     * Legacy search by page id and state; it runs the builder and find in one transaction through
     * _search.
     */
    @Override
    @Deprecated
    public List<BaseActivityRecord> search(ActivitySearchCriteria searchCriteria) {
        return getAo().executeInTransaction(() -> _search(searchCriteria));
    }

    private List<BaseActivityRecord> _search(ActivitySearchCriteria searchCriteria) {
        Query query = buildQuery(searchCriteria);
        return query != null ? Arrays.asList(getAo().find(ActivityRecordEntity.class, query)) : new ArrayList<>();
    }

    @Override
    public void delete(ActivityDeleteCriteria deleteCriteria) {
        getAo().deleteWithSQL(ActivityRecordEntity.class, this.buildDeleteQuery(deleteCriteria));
    }

    private Query buildQuery(InternalDocumentActivityQuery criteria) {
        // Fetches five rows beyond the requested limit, for example 25 for a limit of 20, ordered
        // by moment in the direction the query names. distinct keeps one row per activity when the
        // detail join repeats rows.
        Query query = Query.select().
                limit(criteria.getLimit() + 5).
                order(ActivityRecordAccessor.MOMENT_FIELD + " " + criteria.getOrder())
                .distinct();
        // An offset of zero or less is left unset.
        if (criteria.getOffset() > 0) {
            query.setOffset(criteria.getOffset());
        }
        // Detail filters need the detail table, so the activity and detail aliases are declared
        // and joined on the detail's activity id.
        if (filterProcessor.needsDetailQuery(criteria)) {
            query.alias(ActivityRecordEntity.class, "activity").alias(ActivityDetailsRecordEntity.class, "detail")
                    .join(ActivityDetailsRecordEntity.class, "detail." + ActivityDetailsRecordAccessor.ACTIVITY_DETAIL_ID_ACTIVITY + " = " + "activity." + ID_FIELD);
        }
        return filterProcessor.addFiltersToQuery(query, criteria);
    }

    /**
     * Builds an AND of the non-null filters with bound parameters. For content id 10 and state
     * name "draft", the clause is PAGE_ID = ? and STATE_NAME= ? with values [10, draft]. With all
     * three filters null it returns null, which callers turn into an empty list.
     */
    private Query buildQuery(ActivitySearchCriteria searchCriteria) {
        List<Object> values = new ArrayList();
        String queryClause = "";
        if (searchCriteria.getContentId() != null) {
            queryClause = PAGE_ID_FIELD + " = ?";
            values.add(searchCriteria.getContentId());
        }

        if (searchCriteria.getStateId() != null) {
            if (!queryClause.isEmpty()) {
                queryClause += " and ";
            }
            queryClause += STATE_ID_FIELD + "= ? ";
            values.add(searchCriteria.getStateId());
        }

        if (searchCriteria.getStateName() != null) {
            if (!queryClause.isEmpty()) {
                queryClause += " and ";
            }
            queryClause += STATE_NAME_FIELD + "= ? ";
            values.add(searchCriteria.getStateName());
        }

        if (!queryClause.isEmpty()) {
            return Query.select().where(queryClause, values.toArray());
        }
        return null;
    }

    /**
     * A null query means the first step found no matching activity, so an empty immutable list is
     * returned without a second database call.
     */
    @Override
    public List<BaseActivityRecord> searchByApproval(ApprovalActivitySearchCriteria queryCriteria) {
        Query query = buildQueryApprovals(queryCriteria);
        return Objects.nonNull(query) ? Arrays.asList(getAo().find(ActivityRecordEntity.class, query)) : Collections.emptyList();
    }

    /*
    The filtering is done in two steps:
    -A query over the activities joined with their details, built by approvalsFiltersProcessor.addFiltersToQuery,
       returns all the activities that have at least one detail matching the where clause.
    -Then a second query loads those activities by their ids, ordered by moment.
    * */
    private Query buildQueryApprovals(ApprovalActivitySearchCriteria searchCriteria) {

        // First step: joins activities with details under the aliases activity and detail, lets
        // the approvals processor add its where clause, and collects the ids of the matching
        // activities.
        Query subQuery = Query.select().
                alias(ActivityRecordEntity.class, "activity").alias(ActivityDetailsRecordEntity.class, "detail")
                .join(ActivityDetailsRecordEntity.class, "detail." + ActivityDetailsRecordAccessor.ACTIVITY_DETAIL_ID_ACTIVITY + " = " + "activity." + ID_FIELD);
        subQuery = approvalsFiltersProcessor.addFiltersToQuery(subQuery, searchCriteria);
        ActivityRecordEntity[] subQueryValue = getAo().find(ActivityRecordEntity.class, subQuery);
        List<String> activityIds =  Arrays.stream(subQueryValue).map(BaseActivityRecord::getId).collect(Collectors.toList());
        if(activityIds.isEmpty()) return null;
        // One bound placeholder per id, so three ids give IN (?,?,?).
        String placeholderCommaList = activityIds.stream().map(id -> "?").collect(Collectors.joining(","));
        // Ordered by moment descending, so the newest come first.
        return Query.select().alias(ActivityRecordEntity.class, "activity")
                .where(ID_FIELD + " IN ("+placeholderCommaList+")",activityIds.toArray())
                .order("activity." + ActivityRecordAccessor.MOMENT_FIELD + " desc");
    }
    /**
     * Deletes by page id, with the id written into the clause. With no content id the clause is
     * empty.
     */
    private String buildDeleteQuery(ActivityDeleteCriteria deleteCriteria) {
        String queryClause = "";
        if (deleteCriteria.getContentId() != null) {
            queryClause = PAGE_ID_FIELD + " = " + deleteCriteria.getContentId();
        }
        return queryClause;
    }

    /**
     * Finds a page's records with the legacy search and moves each one into the criteria's space,
     * all in one transaction. The returned list holds the updated entities and is empty when the
     * search has no filters.
     */
    @Override
    public List<BaseActivityRecord> update(ActivityUpdateCriteria criteria) {
        return getAo().executeInTransaction(() -> {
            List<BaseActivityRecord> activityRecords = _search(criteria.getSearch());
            return activityRecords.stream()
                    .map(record -> this.updateTargetSpaceId(record, criteria.getSpaceId()))
                    .collect(Collectors.toList());
        });
    }

    /**
     * A null space id, or one equal to the current value, leaves the record as it is, but
     * updateRecord still runs and saves.
     */
    private ActivityRecordEntity updateTargetSpaceId(BaseActivityRecord record, Long spaceId) {
        if (spaceId != null && !spaceId.equals(record.getSpaceId())) {
            record.setSpaceId(spaceId);
        }
        return this.updateRecord(record);
    }

    /**
     * Reloads the entity by id and copies the record's space id onto it when the two differ, then
     * always saves and returns the reloaded entity.
     */
    private ActivityRecordEntity updateRecord(BaseActivityRecord record) {
        ActivityRecordEntity activityRecordEntity = getAo().get(ActivityRecordEntity.class, record.getId());
        if (!record.getSpaceId().equals(activityRecordEntity.getSpaceId())) {
            activityRecordEntity.setSpaceId(record.getSpaceId());
        }
        activityRecordEntity.save();
        if (log.isDebugEnabled()) {
            log.debug("Activity record has been updated: \n" + record);
        }
        return activityRecordEntity;
    }
}
