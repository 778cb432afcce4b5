// Stand-in for Confluence's content permission manager: adds and removes the "View"/"Edit" restrictions of pages.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.List;

public interface ContentPermissionManager {
    void addContentPermission(ContentPermission permission, ContentEntityObject content);

    void removeContentPermission(ContentPermission permission);

    /** the sets of that type that apply to the content: its own, then those inherited from its ancestors */
    List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String type);
}
