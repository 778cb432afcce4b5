// Stand-in for Confluence's space permission names.
package com.atlassian.confluence.security;

public final class SpacePermission {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String EDITSPACE_PERMISSION = "EDITSPACE";
    public static final String EDITBLOG_PERMISSION = "EDITBLOG";
    public static final String COMMENT_PERMISSION = "COMMENT";
    public static final String REMOVE_PAGE_PERMISSION = "REMOVEPAGE";
    public static final String SET_PAGE_PERMISSIONS_PERMISSION = "SETPAGEPERMISSIONS";
    public static final String SET_SPACE_PERMISSIONS = "SETSPACEPERMISSIONS";
    public static final String EXPORT_SPACE_PERMISSION = "EXPORTSPACE";

    /**
     * Unlike Confluence's own class, this stub cannot be instantiated.
     */
    private SpacePermission() {
    }
}
