/*
 * Finds pages in the given space keys that carry a non-null 'metadata.awpState' content property
 * and turns each match into a ContentRestrictionWorkflowRecord. Two queries pick pages in spaces
 * whose Bandana settings hold an enabled production template. The other two pick pages that have
 * an adhoc workflow property and no read-ack property. One query of each pair joins the page to
 * its own permission sets and yields per-permission detail; the other reaches a View-restricted
 * ancestor through content.ancestors and yields records marked as inherited. Both private helpers
 * bind the list to :spacekeys and copy the tuple aliases into the builder.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class ContentRestrictionWorkflowRecordAccessorImpl implements ContentRestrictionWorkflowRecordAccessor {

    private final EntityManagerProvider entityManagerProvider;

    public ContentRestrictionWorkflowRecordAccessorImpl(@ComponentImport EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentRestrictionSpaceWorkflows(List<String> spaceIdList){
        // The 'like' matches any Bandana key containing the template key, and the 'not like' drops
        // spaces whose stored value contains disabled=true, so a disabled template removes the
        // whole space from the result.
        return getPageRestrictionWorkflowRecords(
            "select content.id as contentId, content.title as title, space.key as key, permissionSet.type as type, permission as permission, contentProperty.stringVal as state " +
                "from ConfluenceBandanaRecord bandana, Space space, ContentEntityObject content, ContentPermissionSet permissionSet, ContentPermission permission, BucketPropertySetItem contentProperty " +
                "where bandana.key like '%com.brineren.workflow.production.template%' " +
                "and bandana.context = space.key " +
                "and content.space.id = space.id " +
                "and contentProperty.entityId = content.id " +
                "and content.id = permissionSet.owningContent.id " +
                "and permissionSet.id = permission.owningSet.id " +
                "and content.contentStatus = 'current' " +
                "and bandana.value not like '%disabled=true%' " +
                "and contentProperty.key = 'metadata.awpState' " +
                "and contentProperty.stringVal is not null " +
                "and space.key in (:spacekeys)", spaceIdList);
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentRestrictionWorkflows(List<String> spaceIdList){
        return getPageRestrictionWorkflowRecords(
            "Select content.id as contentId, content.title as title, content.space.key as key, permissionSet.type as type, permission as permission, contentProperty.stringVal as state " +
                "from BucketPropertySetItem contentProperty, ContentEntityObject content, ContentPermissionSet permissionSet, ContentPermission permission " +
                "where content.id = contentProperty.entityId " +
                "and content.id = permissionSet.owningContent.id " +
                "and permissionSet.id = permission.owningSet.id " +
                "and contentProperty.key = 'metadata.awpState' " +
                "and contentProperty.stringVal is not null " +
                "and content.id not in (Select aPropertyEntry.entityId from BucketPropertySetItem aPropertyEntry where aPropertyEntry.key = 'com.brineren.workflow.read-ack') " +
                "and content.id in (Select bPropertyEntry.entityId from BucketPropertySetItem bPropertyEntry where bPropertyEntry.key like '%com.brineren.workflow.adhoc.%') " +
                "and content.space.key in (:spacekeys)", spaceIdList);
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionSpaceWorkflows(List<String> spaceIdList){
        return getPageInheritedRestrictionWorkflowRecords(
            "select content.id as contentId, content.title as title, space.key as key, contentProperty.stringVal as state " +
                "from ConfluenceBandanaRecord bandana, Space space, ContentEntityObject content, BucketPropertySetItem contentProperty join content.ancestors a " +
                "where bandana.key like '%com.brineren.workflow.production.template%' " +
                "and bandana.context = space.key " +
                "and content.space.id = space.id " +
                "and contentProperty.entityId = content.id " +
                "and content.contentStatus = 'current' " +
                "and bandana.value not like '%disabled=true%' " +
                "and contentProperty.key = 'metadata.awpState' " +
                "and contentProperty.stringVal is not null " +
                "and a.id in (Select c.id from ContentEntityObject c, ContentPermissionSet permissionSet, ContentPermission permission " +
                                    "where c.id = permissionSet.owningContent.id " +
                                    "and permissionSet.id = permission.owningSet.id " +
                                    "and c.space.id = space.id " +
                                    "and permissionSet.type = 'View') " +
                "and space.key in (:spacekeys) ", spaceIdList);
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionWorkflows(List<String> spaceIdList){
        return getPageInheritedRestrictionWorkflowRecords(
            "Select content.id as contentId, content.title as title, content.space.key as key, contentProperty.stringVal as state " +
                "from BucketPropertySetItem contentProperty, ContentEntityObject content join content.ancestors a " +
                "where content.id = contentProperty.entityId " +
                "and contentProperty.key = 'metadata.awpState' " +
                "and contentProperty.stringVal is not null " +
                "and content.id not in (Select aPropertyEntry.entityId from BucketPropertySetItem aPropertyEntry where aPropertyEntry.key = 'com.brineren.workflow.read-ack') " +
                "and content.id in (Select bPropertyEntry.entityId from BucketPropertySetItem bPropertyEntry where bPropertyEntry.key like '%com.brineren.workflow.adhoc.%') " +
                "and a.id in (Select c.id from ContentEntityObject c, ContentPermissionSet permissionSet, ContentPermission permission " +
                                    "where c.id = permissionSet.owningContent.id " +
                                    "and permissionSet.id = permission.owningSet.id " +
                                    "and c.space.id = content.space.id " +
                                    "and permissionSet.type = 'View') " +
                "and content.space.key in (:spacekeys)", spaceIdList);
    }

    /**
     * Maps inherited-restriction rows, which select no type or permission columns, so
     * permissionType, username and groupName are never set and inheritedRestrictions is true; the
     * HQL must alias contentId as a Long and title, key and state as Strings, or the casts fail.
     */
    private List<ContentRestrictionWorkflowRecord> getPageInheritedRestrictionWorkflowRecords(String hql, List<String>spaceIdList) {
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager()
            .createQuery(hql, Tuple.class);
        // Every HQL string passed in must declare the :spacekeys parameter, which receives the
        // whole list for its IN clause.
        query.setParameter("spacekeys", spaceIdList);
        return query.getResultList().stream()
            .map(queryRecord -> ContentRestrictionWorkflowRecord.builder()
                .contentId((Long) queryRecord.get("contentId"))
                .title((String) queryRecord.get("title"))
                .spaceKey((String) queryRecord.get("key"))
                .state((String) queryRecord.get("state"))
                .inheritedRestrictions(true)
                .build())
            .collect(Collectors.toList());
    }

    /**
     * Maps direct-restriction rows, reading the selected ContentPermission entity for user and
     * group so each record names who the restriction applies to, with inheritedRestrictions false.
     */
    private List<ContentRestrictionWorkflowRecord> getPageRestrictionWorkflowRecords(String hql, List<String>spaceIdList) {
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager()
            .createQuery(hql, Tuple.class);
        query.setParameter("spacekeys", spaceIdList);
        return query.getResultList().stream()
            .map(queryRecord -> ContentRestrictionWorkflowRecord.builder()
                .contentId((Long) queryRecord.get("contentId"))
                .title((String) queryRecord.get("title"))
                .spaceKey((String) queryRecord.get("key"))
                .permissionType((String) queryRecord.get("type"))
                .username(((ContentPermission) queryRecord.get("permission")).getUserSubject() == null ? null : ((ContentPermission) queryRecord.get("permission")).getUserSubject().getName())
                .groupName(((ContentPermission) queryRecord.get("permission")).getGroupName())
                .state((String) queryRecord.get("state"))
                .inheritedRestrictions(false)
                .build())
            .collect(Collectors.toList());
    }
}
