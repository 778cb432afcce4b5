/*
 * Base for e-signature REST resources: an endpoint creates an anonymous RestCommand inside its
 * method and calls execute, which runs validate and then doExecute. Validation first checks the
 * app-edition annotations on the resource class or endpoint method, then every PermissionRequired
 * name for the thread's current user against getValidationTarget. Failed checks become responses
 * rather than exceptions: missing edition access gives 404, a missing user permission 403, and any
 * other exception a 500 JSON body.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

public abstract class AbstractRestESignaturesResource {
    /**
     * execute searches exception messages for this prefix to choose 404 over 403, so only messages
     * built with it become 404.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;

    @SuppressWarnings("unused")
    public AbstractRestESignaturesResource() {
        permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
    }

    public AbstractRestESignaturesResource(PermissionManager permissionManager, WorkflowsFeatureManager workflowsFeatureManager) {
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public abstract class RestCommand {
        protected boolean hasAnnotation(Class clazz) {
            // Looks on the resource class enclosing this command and on the endpoint method that
            // creates it; false only when both lookups return null.
            return !(null == this.getClass().getEnclosingClass().getAnnotation(clazz) && null == this.getClass().getEnclosingMethod().getAnnotation(clazz));
        }

        protected PermissionRequired getAnnotationIfExists(Method method) {
            //annotation on method?
            PermissionRequired annotation = method.getAnnotation(PermissionRequired.class);
            if(annotation != null) {
                return annotation;
            }
            // annotation on class?
            return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
        }

        protected RestCommand validate() throws ApplicationPermissionException {
            // With neither edition annotation, check stays true. Example with both annotations:
            // isWorkflowsApp false sets check false, then isWorkflowsLiteApp true sets it back to
            // true and validation continues.
            boolean check = true, continueChecking = false;
            if (hasAnnotation(WorkflowsAppRequired.class)) {
                check = continueChecking = workflowsFeatureManager.isWorkflowsApp();
            }
            if (!continueChecking && hasAnnotation(WorkflowsLiteAppRequired.class)) {
                check = workflowsFeatureManager.isWorkflowsLiteApp();
            }
            if (!check) {
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + this.getClass().getEnclosingClass().getName() + ":" + this.getClass().getEnclosingMethod().getName());
            }

            // A method-level PermissionRequired wins; otherwise the declaring class's own,
            // non-inherited annotation is used.
            PermissionRequired annotation = getAnnotationIfExists(this.getClass().getEnclosingMethod());

            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            Object target = getValidationTarget();
            if (annotation != null) {
                // Each listed permission must hold and the first missing one throws; an empty list
                // passes. A null user is reported as anonymous.
                for (String permission : annotation.value()) {
                    if (!permissionManager.hasPermission(user, Permission.forName(permission), target)) {
                        throw new ApplicationPermissionException((user != null ? user.getName() : "anonymous") + " has no " + permission + " permission over " + target);
                    }
                }
            }
            return this;
        }

        /**
         * Subclasses may override this to check permissions against something other than the whole
         * application.
         */
        public Object getValidationTarget(){
            return PermissionManager.TARGET_APPLICATION;
        }
        public final Response execute() {
            try {
                return validate().doExecute();
            } catch (ApplicationPermissionException e) {
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)) { //Missing application permission is reported as NOT_FOUND
                    // The message echoes class, method, user and target names, so it is
                    // HTML-escaped before being returned.
                    return Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // doExecute declares no checked exceptions, so this branch catches runtime
                // failures; a null message is replaced with a fixed text.
                JSONObject error = new JSONObject();
                error.put("status", javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                error.put("message", (e.getMessage() != null ? e.getMessage() : "Internal server error"));
                return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(javax.ws.rs.core.MediaType.APPLICATION_JSON).build();

            }
        }

        public abstract Response doExecute();

    }
}
