/*
 * Holds queries that group content by space when the content has a property row under either bound
 * key. Content with no space is skipped, and so is content whose originalVersion is set.
 */
package com.brineren.confluence.workflow.accesor.entity;

public class WorkflowActivityDB {
    /**
     * Counts distinct content ids per space, largest count first. For example, three pages in
     * space 7 and one page in space 9 give the rows (3, 7) and then (1, 9).
     */
    public static final String SQL_CONTENT_WORKFLOW_ACTIVITY = "select count(distinct propertySet.entityId) as NUM_PAGES, content.space.id as SPACE_ID from BucketPropertySetItem propertySet " +
            "inner join ContentEntityObject content on propertySet.entityId = content.id " +
            "where content.space.id is not null and content.originalVersion is null and (propertySet.key = :states_key or propertySet.key = :read_key) " +
            "group by content.space.id order by NUM_PAGES desc";

    /**
     * Returns only the space ids, one row per group, with no count and no ordering.
     */
    public static final String SQL_CONTENT_WORKFLOW_ACTIVITY_V2 = "select content.space.id as SPACE_ID from BucketPropertySetItem propertySet " +
            "inner join ContentEntityObject content on propertySet.entityId = content.id " +
            "where content.space.id is not null and content.originalVersion is null and (propertySet.key = :states_key or propertySet.key = :read_key) " +
            "group by content.space.id ";

    public static final String NUM_PAGES = "NUM_PAGES";
    public static final String SPACE_ID = "SPACE_ID";
}
