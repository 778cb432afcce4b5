/*
 * Contract for adding, removing and replacing content permissions on a content entity;
 * removePermissions takes a permission type string rather than a single permission.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;

public interface WorkflowPagePermissionSetter {

    void addContentPermission(ContentPermission contentPermission, ContentEntityObject content);

    void removePermission(ContentPermission permission, ContentEntityObject content);

    void removePermissions(String type, ContentEntityObject content);

    void setContentPermissions(List<ContentPermission> contentPermissions, ContentEntityObject content);
}
