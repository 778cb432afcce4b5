/*
 * Base for signing-token REST resources, following the same command pattern as the e-signature
 * base: an endpoint builds an anonymous RestCommand and calls execute, which validates and then
 * runs doExecute. Validation checks the app-edition annotations, then each PermissionRequired name
 * for the current user, and finally requires the stored e-signature credentials setting to be
 * something other than the Confluence option. Failures map to 404 for edition access, 403 for
 * other permission failures including disabled signing tokens, and a logged 500 JSON response for
 * any other exception.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestOTPResource {
    private static final Logger log = LoggerFactory.getLogger(AbstractRestOTPResource.class);
    /**
     * Prefix that execute looks for to return 404; the disabled-credentials message lacks it and
     * therefore yields 403.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    protected final ComalaI18nBean comalaI18nBean;

    @SuppressWarnings("unused")
    public AbstractRestOTPResource() {
        // No-argument path: all four collaborators are fetched from the plugin container.
        permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        eSignaturesConfigurationManager = PluginContainerManager.getComponent(ESignaturesConfigurationManager.class);
        comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);
    }

    public AbstractRestOTPResource(PermissionManager permissionManager, WorkflowsFeatureManager workflowsFeatureManager, ESignaturesConfigurationManager eSignaturesConfigurationManager, ComalaI18nBean comalaI18nBean) {
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    public abstract class RestCommand {
        protected boolean hasAnnotation(Class clazz) {
            // True if the annotation sits on the resource class enclosing this command or on the
            // method that created it.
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
            // check stays true when no edition annotation is present; continueChecking skips the
            // lite check once the full app matched. Example: isWorkflowsApp false and
            // isWorkflowsLiteApp true ends with check true.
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

            PermissionRequired annotation = getAnnotationIfExists(this.getClass().getEnclosingMethod());

            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            Object target = getValidationTarget();
            if (annotation != null) {
                // Permission names are checked in order and the first missing one throws; an empty
                // list passes.
                for (String permission : annotation.value()) {
                    if (!permissionManager.hasPermission(user, Permission.forName(permission), target)) {
                        throw new ApplicationPermissionException((user != null ? user.getName() : "anonymous") + " has no " + permission + " permission over " + target);
                    }
                }
            }
            // Runs after the permission checks, so a caller lacking permission gets that error
            // even when signing tokens are disabled. A null setting is treated like the Confluence
            // option.
            final String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();
            if(credentials == null || credentials.equals(ESignatureCredentials.Credentials.CONFLUENCE.getValue())){
                throw new ApplicationPermissionException("Signing Token Credentials are not enabled");
            }
            return this;
        }

        /**
         * The default target is the whole application; subclasses may override it to scope the
         * permission check.
         */
        public Object getValidationTarget(){
            return PermissionManager.TARGET_APPLICATION;
        }
        public final Response execute() {
            try {
                // doExecute here may throw checked exceptions; they reach the generic branch below
                // and become 500.
                return validate().doExecute();
            } catch (ApplicationPermissionException e) {
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)) { //Missing application permission is reported as NOT_FOUND
                    // Escaped because the message contains class, method, user and target names
                    // sent back to the client.
                    return Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            } catch (Exception e) {
                // Logged with the stack trace, then a JSON body carries status 500 and the
                // exception message, or a fixed text when it has none.
                log.error("Exception caught during signing token setup process", e);
                JSONObject error = new JSONObject();
                error.put("status", javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                error.put("message", (e.getMessage() != null ? e.getMessage() : "Internal server error"));
                return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(javax.ws.rs.core.MediaType.APPLICATION_JSON).build();

            }
        }

        public abstract Response doExecute() throws Exception;
    }
}
