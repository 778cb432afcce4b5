/*
 * Holds query strings that find content with a stored property row under either of two keys, bound
 * as :states_key and :read_key. Each query is limited to one space (:space_id) or one content item
 * (:content_id), and each joins the property rows to content by entity id.
 */
package com.brineren.confluence.workflow.accesor.entity;

public class PageActivityDB {
    /**
     * Returns each matching entity id once because of distinct, aliased CONTENT_ID so callers can
     * read the column by that name.
     */
    public static final String SQL_CONTENT_WORKFLOW_ACTIVITY_BY_SPACE = "select distinct propertySet.entityId as CONTENT_ID from BucketPropertySetItem propertySet " +
            "inner join ContentEntityObject content on propertySet.entityId = content.id " +
            "where content.space.id = :space_id and (propertySet.key = :states_key or propertySet.key = :read_key) ";

    /**
     * Has the same filter as the query above but no distinct, so one content id comes back once
     * per matching property row.
     */
    public static final String SQL_HAS_WORKFLOW_ACTIVITY_BY_SPACE= "select propertySet.entityId from BucketPropertySetItem propertySet " +
            "inner join ContentEntityObject content on propertySet.entityId = content.id " +
            "where content.space.id = :space_id and (propertySet.key = :states_key or propertySet.key = :read_key) ";

    public static final String SQL_HAS_WORKFLOW_ACTIVITY_BY_CONTENT_ID= "select propertySet.entityId from BucketPropertySetItem propertySet " +
            "inner join ContentEntityObject content on propertySet.entityId = content.id " +
            "where content.id = :content_id and (propertySet.key = :states_key or propertySet.key = :read_key) ";

    public static final String CONTENT_ID= "CONTENT_ID";
}
