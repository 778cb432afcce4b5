// Stand-in for the base of Confluence's XWork actions: the result names, the signed-in user, the permission manager
// (set by the host, as every service of an action, through its setter) and the default permission check (any
// signed-in user may use the site). The host's ActionServlet runs the action.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String ERROR = "error";

    protected PermissionManager permissionManager;

    public String execute() throws Exception {
        return SUCCESS;
    }

    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, PermissionManager.TARGET_APPLICATION);
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public String getText(String key) {
        return getText(key, new Object[0]);
    }

    /** the text of the key in the i18n resources, {0}, {1}, … filled with the arguments */
    public String getText(String key, Object[] args) {
        java.io.Serializable[] values = java.util.Arrays.stream(args)
                .map(arg -> arg == null || arg instanceof java.io.Serializable ? (java.io.Serializable) arg : arg.toString())
                .toArray(java.io.Serializable[]::new);
        return ((com.atlassian.sal.api.message.I18nResolver) com.atlassian.spring.container.ContainerManager.getComponent("i18nResolver"))
                .getText(key, values);
    }

    private final java.util.List<String> actionErrors = new java.util.ArrayList<>();

    /** adds an error (a text, or an i18n key) for the view to show */
    public void addActionError(String error) {
        actionErrors.add(error);
    }

    /** adds the text of the key, {0}, {1}, … filled with the arguments, as an error */
    public void addActionError(String key, Object[] args) {
        actionErrors.add(getText(key, args));
    }

    public java.util.List<String> getActionErrors() {
        return actionErrors;
    }

    /** the HTTP request the action serves */
    protected javax.servlet.http.HttpServletRequest getCurrentRequest() {
        return org.apache.struts2.ServletActionContext.getRequest();
    }
}
