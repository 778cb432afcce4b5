/*
 * Base for REST resources whose endpoints wrap their work in an anonymous RestCommand declared
 * inside the endpoint method. RestCommand.execute first runs validate, which checks app
 * annotations and PermissionRequired against the current user and a target. Only after that does
 * it call doExecute. Failures become responses: 404 for a missing app, 403 for a missing user
 * permission, and 500 with a JSON body for anything else.
 */
package com.brineren.confluence.dataextractor.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataExtractorResource {

    private final static Logger log = LoggerFactory.getLogger(AbstractDataExtractorResource.class);
    /**
     * Prefix of every app-check failure message; execute searches for it to tell a 404 case from a
     * 403 one.
     */
    protected final static String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final SpaceManager spaceManager;

    /**
     * This no-argument path pulls the collaborators from the plugin container, while the other
     * constructor takes them injected.
     */
    public AbstractDataExtractorResource() {
        this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
    }

    public AbstractDataExtractorResource(final PermissionManager permissionManager, final WorkflowsFeatureManager workflowsFeatureManager, final SpaceManager spaceManager) {
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.spaceManager = spaceManager;
    }

    public abstract class RestCommand {

        /**
         * Null unless the space-key constructor is used; when set, permissions are checked against
         * that space.
         */
        private String spaceKey = null;

        /**
         * Relies on the anonymous-subclass layout: the enclosing class is the resource and the
         * enclosing method is the endpoint, so an annotation on either one counts.
         */
        protected boolean hasAnnotation(final Class annotationClass) {
            return null != getClass().getEnclosingClass().getAnnotation(annotationClass) || null != getClass().getEnclosingMethod().getAnnotation(annotationClass);
        }

        public RestCommand() {
        }

        public RestCommand(final String spaceKey) {
            this.spaceKey = spaceKey;
        }

        /**
         * A method annotation wins; otherwise the declaring class's own declared annotation is
         * used. Null means no user permission is checked at all.
         */
        protected PermissionRequired getAnnotationIfExists(final Method method) {
            PermissionRequired permissionRequired = method.getAnnotation(PermissionRequired.class);
            if (permissionRequired != null) {
                return permissionRequired;
            } else {
                return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
            }
        }

        protected RestCommand validate() throws ApplicationPermissionException {

            boolean isPermitted = true;
            // Stays false when WorkflowsAppRequired is absent, so the lite check then runs
            // whenever its own annotation is present.
            boolean workflowsAppValidationSuccess = false;

            if (hasAnnotation(WorkflowsAppRequired.class)) {
                isPermitted = workflowsAppValidationSuccess = workflowsFeatureManager.isWorkflowsApp();
            }
            // With both annotations, either app suffices: if isWorkflowsApp is false and
            // isWorkflowsLiteApp is true, isPermitted ends true. With only WorkflowsAppRequired
            // and a false result, it stays false and the command is rejected.
            if (!workflowsAppValidationSuccess && hasAnnotation(WorkflowsLiteAppRequired.class)) {
                isPermitted = workflowsFeatureManager.isWorkflowsLiteApp();
            }

            if (!isPermitted) {
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + getClass().getEnclosingClass().getName() + ":" + getClass().getEnclosingMethod().getName());
            }

            PermissionRequired permissionRequired = getAnnotationIfExists(getClass().getEnclosingMethod());
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // A space key makes the looked-up Space the target. Otherwise the target comes from
            // getValidationTarget, which subclasses may override and which defaults to the
            // application.
            Object target = (spaceKey != null) ? spaceManager.getSpace(spaceKey) : getValidationTarget();

            if (permissionRequired != null) {
                // Every listed permission must be held; the first missing one throws, naming the
                // user, the permission and the target.
                for (String permission : permissionRequired.value()) {

                    if (!permissionManager.hasPermission(currentUser, Permission.forName(permission), target)) {
                        throw new ApplicationPermissionException(currentUser.getName() + " has no " + permission + " permission over " + target);
                    }
                }
            }

            return this;
        }

        public Object getValidationTarget() {
            return PermissionManager.TARGET_APPLICATION;
        }

        public abstract Response doExecute();

        public final Response execute() {
            try {
                // validate returns this same command, so doExecute runs only after every check has
                // passed.
                return validate().doExecute();
            } catch (ApplicationPermissionException e) {
                // User-permission messages do not contain the prefix, so they fall to 403. Both
                // kinds of message are HTML-escaped before being echoed in the body.
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)) {
                    return Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            } catch (Exception e) {
                // Any other exception, including runtime ones from doExecute, is logged and
                // returned as JSON holding status 500 and the exception message, or a fixed text
                // when the message is null.
                log.warn("Cannot execute action", e);
                final JSONObject error = new JSONObject();
                error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                error.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
            }
        }
    }
}
