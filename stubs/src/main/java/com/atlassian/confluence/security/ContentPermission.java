// Stand-in for Confluence's content permission: a "View" or "Edit" restriction of a page for one user or one group.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Comparator;
import java.util.Objects;

public class ContentPermission implements Comparable<ContentPermission> {
    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private static final Comparator<ContentPermission> ORDER = Comparator
            .comparing(ContentPermission::getType, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(ContentPermission::getUserName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(ContentPermission::getGroupName, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    private final String type;
    private final ConfluenceUser userSubject;
    private final String groupName;
    private ContentPermissionSet owningSet;

    private ContentPermission(String type, ConfluenceUser userSubject, String groupName) {
        this.type = type;
        this.userSubject = userSubject;
        this.groupName = groupName;
    }

    /** for the host's mapped permission rows (hoststub.db.entity.ContentPermissionRecord) */
    protected ContentPermission() {
        this(null, null, null);
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, Objects.requireNonNull(user, "user"), null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, Objects.requireNonNull(groupName, "groupName"));
    }

    public String getType() {
        return type;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    public boolean isGroupPermission() {
        return groupName != null;
    }

    public ContentPermissionSet getOwningSet() {
        return owningSet;
    }

    void setOwningSet(ContentPermissionSet owningSet) {
        this.owningSet = owningSet;
    }

    private String getUserName() {
        return userSubject == null ? null : userSubject.getName();
    }

    @Override
    public int compareTo(ContentPermission other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentPermission)) {
            return false;
        }
        ContentPermission other = (ContentPermission) o;
        return Objects.equals(type, other.type) && Objects.equals(getUserName(), other.getUserName())
                && Objects.equals(groupName, other.groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, getUserName(), groupName);
    }

    @Override
    public String toString() {
        return type + (userSubject != null ? " user " + userSubject.getName() : " group " + groupName);
    }
}
