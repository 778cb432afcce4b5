/*
 * Lists the spaces whose pages carry workflow properties. It runs an entity query joining
 * property-set items to content and content to its space, and maps each result tuple to a
 * WorkflowsUsageSpace.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowsUsageAccessor implements WorkflowsUsageAccessor {

    private final EntityManagerProvider entityManagerProvider;

    /**
     * This is an entity query over mapped classes, not a native SQL query. It keeps items with
     * either of two property keys, and grouping by name and key returns each space once even when
     * many pages match.
     */
    private static final String SQL_WORKFLOWS_USAGE_PER_SPACE =
            "select space.name as SPACE_NAME, space.key as SPACE_KEY from BucketPropertySetItem propertySet, ContentEntityObject content, Space space "
                    + "where propertySet.entityId = content.id and space.id = content.space.id "
                    + "and (propertySet.key = 'com.brineren.states' OR propertySet.key= 'com.brineren.workflow.read-ack')"
                    + "group by  space.name, space.key";

    public DefaultWorkflowsUsageAccessor(@ComponentImport EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<WorkflowsUsageSpace> getWorkflowsUsageBySpaces() {
        final TypedQuery<Tuple> query = entityManagerProvider
                .getEntityManager()
                .createQuery(SQL_WORKFLOWS_USAGE_PER_SPACE, Tuple.class);
        final List<Tuple> workflowActivityItems = query.getResultList();
        // The aliases SPACE_NAME and SPACE_KEY in the query are the tuple keys read here. No
        // matches give an empty list.
        return workflowActivityItems
                .stream()
                .map(record -> new WorkflowsUsageSpace(
                        (String) record.get("SPACE_NAME"),
                        (String) record.get("SPACE_KEY")
                )).collect(Collectors.toList());
    }
}
