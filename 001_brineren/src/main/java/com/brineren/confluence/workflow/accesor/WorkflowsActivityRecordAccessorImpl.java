/*
 * Reports where workflow or read-ack activity exists by finding content property rows with either
 * of two keys and joining them to their content. The all-spaces method groups by space and uses
 * the dark feature flag to choose between a page-counting query and a space-only query. The
 * per-space method lists distinct content ids, and the two existence checks stop at the first
 * matching row. Each query binds both keys, so a page counts as active if it has either property.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class WorkflowsActivityRecordAccessorImpl implements WorkflowsActivityRecordAccessor {

    private final EntityManagerProvider entityManagerProvider;
    private final DarkFeatureManager darkFeatureManager;

    /**
     * Bound as :states_key in every query; a property row with this key marks its content as
     * having workflow activity.
     */
    private static final String WORKFLOW_ACTIVITY_KEY = "com.brineren.states";
    /**
     * Bound as :read_key; a row with this key counts as activity just like a workflow state row.
     */
    private static final String READ_ACK_ACTIVITY_KEY = "com.brineren.readack.activities";

    public WorkflowsActivityRecordAccessorImpl(@ComponentImport EntityManagerProvider entityManagerProvider,
                                               @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.entityManagerProvider = entityManagerProvider;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public List<WorkflowActivityRecord> findAllWorkflowActivity() {
        // With the v2 report feature enabled only the spaces are listed, without page counts
        String sqlQuery = (darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.SHOW_UPGRADE_REPORT_V2).orElse(false)) ?
            "select content.space.id as SPACE_ID from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id where content.space.id is not null and " +
                "content.originalVersion is null and " +
                "(propertySet.key = :states_key or propertySet.key = :read_key) " +
                "group by content.space.id " : "select count(distinct propertySet.entityId) as NUM_PAGES, content.space.id as SPACE_ID from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id " +
            "where content.space.id is not null and " +
            "content.originalVersion is null and " +
            "(propertySet.key = :states_key or propertySet.key = :read_key) " +
            "group by content.space.id " +
            "order by NUM_PAGES desc";
        // The same flag is read again below to choose the mapping, and both reads must pick the
        // same branch because the v2 query selects no NUM_PAGES alias.
        final TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(sqlQuery, Tuple.class);
        query.setParameter("states_key", WORKFLOW_ACTIVITY_KEY);
        query.setParameter("read_key", READ_ACK_ACTIVITY_KEY);
        List<Tuple> workflowActivityItems = query.getResultList();
        // In the v2 branch the page count passed to WorkflowActivityRecord is null, so callers get
        // only the space id.
        return (darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.SHOW_UPGRADE_REPORT_V2).orElse(false)) ?
            workflowActivityItems.stream()
            .map(record -> new WorkflowActivityRecord(null, (Long) record.get("SPACE_ID")))
            .collect(Collectors.toList()) : workflowActivityItems.stream()
                .map(record -> new WorkflowActivityRecord((Long) record.get("NUM_PAGES"), (Long) record.get("SPACE_ID")))
                .collect(Collectors.toList());
    }

    @Override
    public List<PageActivityRecord> findAllWorkflowActivityBySpace(final Long spaceId) {
        final TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
            "select distinct propertySet.entityId as CONTENT_ID from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id " +
                "where content.space.id = :space_id and (propertySet.key = :states_key or propertySet.key = :read_key) ", Tuple.class);
        query.setParameter("states_key", WORKFLOW_ACTIVITY_KEY);
        query.setParameter("read_key", READ_ACK_ACTIVITY_KEY);
        query.setParameter("space_id", spaceId);
        final List<Tuple> pageWorkflowActivityItems = query.getResultList();
        return pageWorkflowActivityItems.stream()
            .map(record -> new PageActivityRecord((Long) record.get("CONTENT_ID"), spaceId))
            .collect(Collectors.toList());
    }

    @Override
    public boolean hasWorkflowActivity(final Long spaceId) {
        final TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
            "select propertySet.entityId from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id " +
                "where content.space.id = :space_id and (propertySet.key = :states_key or propertySet.key = :read_key) ", Tuple.class);
        query.setParameter("states_key", WORKFLOW_ACTIVITY_KEY);
        query.setParameter("read_key", READ_ACK_ACTIVITY_KEY);
        query.setParameter("space_id", spaceId);
        query.setMaxResults(1);
        List<Tuple> results = query.getResultList();
        // The null check guards the result list before isEmpty; an empty list means the space has
        // no property row with either key.
        return results!=null && !results.isEmpty();
    }

    @Override
    public boolean hasWorkflowActivity(final AbstractPage content) {
        final TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
                "select propertySet.entityId from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id " +
                        "where content.id = :content_id and (propertySet.key = :states_key or propertySet.key = :read_key) ", Tuple.class);
        query.setParameter("states_key", WORKFLOW_ACTIVITY_KEY);
        query.setParameter("read_key", READ_ACK_ACTIVITY_KEY);
        query.setParameter("content_id", content.getId());
        query.setMaxResults(1);
        final List<Tuple> results = query.getResultList();
        return !results.isEmpty();
    }
}
