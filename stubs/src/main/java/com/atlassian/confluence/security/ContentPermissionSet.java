// Stand-in for Confluence's content permission set: the restrictions of one type ("View" or "Edit") that one
// page or blog post owns.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPermissionSet {
    private final String type;
    private final ContentEntityObject owningContent;
    private final List<ContentPermission> permissions = new CopyOnWriteArrayList<>();

    public ContentPermissionSet(String type, ContentEntityObject owningContent) {
        this.type = type;
        this.owningContent = owningContent;
    }

    public String getType() {
        return type;
    }

    public ContentEntityObject getOwningContent() {
        return owningContent;
    }

    public boolean contains(ContentPermission permission) {
        return permissions.contains(permission);
    }

    public boolean isEmpty() {
        return permissions.isEmpty();
    }

    public int size() {
        return permissions.size();
    }

    /** the permissions of this set, leaving out those given */
    public List<ContentPermission> getAllExcept(Collection<ContentPermission> excluded) {
        List<ContentPermission> result = new ArrayList<>(permissions);
        result.removeAll(excluded == null ? Collections.emptyList() : excluded);
        return result;
    }

    public void addContentPermission(ContentPermission permission) {
        if (!permissions.contains(permission)) {
            permission.setOwningSet(this);
            permissions.add(permission);
        }
    }

    public boolean removeContentPermission(ContentPermission permission) {
        return permissions.remove(permission);
    }

    @Override
    public String toString() {
        return type + " " + permissions + " on " + owningContent;
    }
}
