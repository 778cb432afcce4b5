/*
 * Adds, removes and reconciles content permissions on one content entity, storing them through
 * ContentPermissionManager. Before reading or changing a permission set, each method checks that
 * the set's owning content has the same id as the given entity, so sets owned by other content are
 * never touched. Removals go straight to the manager without a flush of their own. The public
 * methods then flush the entity manager from EntityManagerProvider once, so the deletions are
 * written to the database before later work in the same session. setContentPermissions works out
 * the differences between the requested and existing permissions of one type and applies only
 * those changes.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowPagePermissionSetter implements WorkflowPagePermissionSetter {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowPagePermissionSetter.class);

    private final ContentPermissionManager contentPermissionManager;
    private final EntityManagerProvider entityManagerProvider;



    public DefaultWorkflowPagePermissionSetter(@ComponentImport ContentPermissionManager contentPermissionManager, @ComponentImport EntityManagerProvider entityManagerProvider) {
        this.contentPermissionManager = contentPermissionManager;
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public void addContentPermission(ContentPermission permission, ContentEntityObject ceo) {
        if (log.isDebugEnabled()) {
            log.debug("Adding Content Permission: " + permission + " on page: " + ceo);
        }

        // Skips the add when an equal permission already sits in a set owned by this entity, so
        // repeated calls don't add it twice.
        if(!hasContentPermission(permission, ceo)) {
            contentPermissionManager.addContentPermission(permission, ceo);
        }
    }

    /**
     * Loads every set of the permission's type for the entity and returns true only if a set owned
     * by this entity contains the permission; sets owned by other content are ignored.
     */
    private boolean hasContentPermission(final ContentPermission contentPermission, final ContentEntityObject ceo) {
        List<ContentPermissionSet> permissionSets = this.contentPermissionManager.getContentPermissionSets(ceo, contentPermission.getType());
        if (log.isDebugEnabled()) {
            log.debug("Existing permission sets: " + permissionSets);
        }
        for (ContentPermissionSet contentPermissionSet : permissionSets) {
            if (contentPermissionSet.getOwningContent().getId() == ceo.getId() && contentPermissionSet.contains(contentPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the permission object directly and does not flush; each caller decides when to
     * flush.
     */
    private void removePermission(ContentPermission permission) {
        contentPermissionManager.removeContentPermission(permission);
    }

    @Override
    public void removePermission(ContentPermission contentPermission, ContentEntityObject ceo) {
        if (log.isDebugEnabled()) {
            log.debug("Removing content permission: " + contentPermission + " on page: " + ceo);
        }
        // A null set, or one owned by different content, leaves the entity unchanged.
        ContentPermissionSet permissionSet = ceo.getContentPermissionSet(contentPermission.getType());
        if (log.isDebugEnabled()) {
            log.debug("Existing permission set: " + permissionSet);
        }
        if (permissionSet != null && permissionSet.getOwningContent().getId() == ceo.getId()) {
            // getAllExcept with an empty collection excludes nothing, so this walks every
            // permission in the set.
            for (ContentPermission permission : permissionSet.getAllExcept(Collections.emptyList())) {
                // only the first matching permission is removed
                if (permission.compareTo(contentPermission) == 0) {
                    // Matching uses compareTo returning 0 rather than equals, and the flush
                    // happens right after this single removal.
                    removePermission(permission);
                    flushRestrictionsRemoval();

                    break;
                }
            }
        }
    }

    @Override
    public void removePermissions(String type, ContentEntityObject ceo) {
        if (log.isDebugEnabled()) {
            log.debug("Removing content permission type: " + type + " on page: " + ceo);
        }
        ContentPermissionSet permissionSet = ceo.getContentPermissionSet(type);
        if (log.isDebugEnabled()) {
            log.debug("Existing permission set: " + permissionSet);
        }
        // Removes every permission of the type one by one and flushes once after the loop, not per
        // removal.
        if (permissionSet != null && permissionSet.getOwningContent().getId() == ceo.getId()) {
            for (ContentPermission permission : permissionSet.getAllExcept(Collections.emptyList())) {
                removePermission(permission);
            }
            flushRestrictionsRemoval();
        }
    }

    @Override
    public void setContentPermissions(List<ContentPermission> newContentPermissions, ContentEntityObject ceo) {
        if (log.isDebugEnabled()) {
            log.debug("Setting content permissions: " + newContentPermissions + " on page: " + ceo);
        }
        // The type comes from the first element only, so an empty list throws
        // IndexOutOfBoundsException, and only sets of this one type are compared against the whole
        // list.
        String type = newContentPermissions.get(0).getType();
        List<ContentPermissionSet> permissionSetsForType = this.contentPermissionManager.getContentPermissionSets(ceo, type);

        List<ContentPermission> existingPermissionsForCeo = Lists.newArrayList();
        // Only permissions from sets owned by this entity count as existing.
        for (ContentPermissionSet contentPermissionSetForType : permissionSetsForType) {
            if (contentPermissionSetForType.getOwningContent().getId() == ceo.getId()) {
                existingPermissionsForCeo.addAll(contentPermissionSetForType.getAllExcept(Collections.emptySet()));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Existing content permissions: " + existingPermissionsForCeo + "  on page: " + ceo);
        }




        // ListUtils.subtract removes one equal occurrence per element of the second list, using
        // equals; for requested [A, B] and existing [B, C] this gives add [A] and remove [C], and
        // B is left in place.
        List<ContentPermission> newContentPermissionsToAdd = ListUtils.subtract(newContentPermissions, existingPermissionsForCeo);
        List<ContentPermission> existingContentPermissionsToRemove = ListUtils.subtract(existingPermissionsForCeo, newContentPermissions);

        if (log.isDebugEnabled()) {
            log.debug("Permissions to add: " + newContentPermissionsToAdd);
            log.debug("Permissions to remove: " + existingContentPermissionsToRemove);
        }
        for (ContentPermission newContentPermissionToAdd : newContentPermissionsToAdd) {
            // Checks again with a fresh query to the manager before each add.
            if (!hasContentPermission(newContentPermissionToAdd, ceo)) {
                contentPermissionManager.addContentPermission(newContentPermissionToAdd, ceo);
            }
        }
        for (ContentPermission existingContentPermissionToRemove : existingContentPermissionsToRemove) {
            removePermission(existingContentPermissionToRemove);
        }
        // A single flush covers all the removals, and it is skipped when nothing was removed.
        if (!existingContentPermissionsToRemove.isEmpty()) {
            flushRestrictionsRemoval();
        }
    }

    private void flushRestrictionsRemoval() {
        entityManagerProvider.getEntityManager().flush();
    }
}
