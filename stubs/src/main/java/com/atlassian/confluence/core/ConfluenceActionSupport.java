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

    /** the screen's web-interface context: no page or space, the request's parameters */
    public com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext getWebInterfaceContext() {
        java.util.Map<String, Object> parameters = new java.util.LinkedHashMap<>();
        javax.servlet.http.HttpServletRequest request = getCurrentRequest();
        if (request != null) {
            parameters.putAll(request.getParameterMap());
        }
        return new com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext(null, null, parameters);
    }

    /** true when no user is signed in */
    public boolean isAnonymousUser() {
        return getAuthenticatedUser() == null;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    protected com.atlassian.plugin.PluginAccessor pluginAccessor;

    public void setPluginAccessor(com.atlassian.plugin.PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /** the site's global settings */
    public com.atlassian.confluence.setup.settings.Settings getGlobalSettings() {
        return com.atlassian.confluence.util.GeneralUtil.getGlobalSettings();
    }

    /** true when the host runs in development mode (the system property atlassian.dev.mode) */
    public boolean isDevMode() {
        return Boolean.getBoolean("atlassian.dev.mode");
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
