/*
 * Runs a REST operation written as an anonymous subclass declared inside a resource method.
 * execute() first validates, then calls doExecute(), and turns each thrown exception into an HTTP
 * response carrying the HTML-escaped message. Validation runs in a fixed order: the annotation
 * whitelist, the workflows app check, then Confluence permissions. It reads annotations from the
 * enclosing method and class by reflection, so the subclass must be declared inside a method.
 * Application failures become 404, permission failures 403, markup and workflow errors 400, and
 * anything else 500.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.MarkupValidationException;
import com.brineren.workflow.WorkflowException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RestCommand {
    private static final Logger log = LoggerFactory.getLogger(RestCommand.class);

    /**
     * Exact toString forms of the annotations allowed besides the three handled types. Matching is
     * by string equality, so each entry must match what the runtime prints for that annotation.
     */
    private static final List<String> VALID_ANNOTATIONS_RESTCOMMAND = Arrays.asList(
            "@com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired()",
            "@com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed()");
    /**
     * Any annotation whose toString contains one of these prefixes, such as a JAX-RS or Swagger
     * annotation, is skipped by the whitelist check.
     */
    private static final List<String> IGNORE_ANNOTATIONS_RESTCOMMAND = Arrays.asList("@javax", "@io.swagger");
    /**
     * execute() looks for this text in an exception message to answer 404 rather than 403, so
     * messages thrown by validateApplication contain it.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";
    private final List<String> validAnnotations;
    private final List<String> ignoreAnnotations;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final PermissionManager permissionManager;

    protected RestCommand(WorkflowsFeatureManager workflowsFeatureManager, PermissionManager permissionManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.permissionManager = permissionManager;
        this.validAnnotations = VALID_ANNOTATIONS_RESTCOMMAND;
        this.ignoreAnnotations = IGNORE_ANNOTATIONS_RESTCOMMAND;
    }

    /**
     * True when the annotation is on the class or the method enclosing this anonymous subclass.
     * getEnclosingMethod returns null for a top-level or member class, so that call would fail
     * here.
     */
    protected boolean hasAnnotation(Class clazz) {
        return null != this.getClass().getEnclosingClass().getAnnotation(clazz)
                || null != this.getClass().getEnclosingMethod().getAnnotation(clazz);
    }

    /**
     * A PermissionRequired on the method wins. Otherwise the one declared on the method's class is
     * used, or null if neither has it.
     */
    protected PermissionRequired getAnnotationIfExists(final Method method) {
        final PermissionRequired annotation = method.getAnnotation(PermissionRequired.class);
        if (annotation != null)
            return annotation;
        return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
    }

    /**
     * With neither annotation, allowed stays true and nothing is checked.
     */
    protected void validateApplication() throws ApplicationPermissionException {
        boolean allowed = true;
        boolean skip = false;
        if (this.hasAnnotation(WorkflowsAppRequired.class)) {
            allowed = workflowsFeatureManager.isWorkflowsApp();
            // the lite check is only skipped when the full app is available
            skip = allowed;
        }
        // Example: with both annotations, no full app and a lite app, allowed ends true. With only
        // WorkflowsAppRequired and no full app, it stays false and the exception below is thrown.
        if (!skip && this.hasAnnotation(WorkflowsLiteAppRequired.class)) {
            allowed = workflowsFeatureManager.isWorkflowsLiteApp();
        }
        if (!allowed) {
            throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + this.getClass().getEnclosingClass().getName() + ":" + this.getClass().getEnclosingMethod().getName());
        }
    }

    /**
     * Each listed permission name is checked in order against getValidationTarget(), and the first
     * one the current user lacks throws. A null user is reported as anonymous. No annotation means
     * no check.
     */
    protected void validatePermissions() throws ApplicationPermissionException {
        final PermissionRequired annotation = this.getAnnotationIfExists(this.getClass().getEnclosingMethod());
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (annotation != null) {
            for (final String permission : annotation.value()) {
                if (!permissionManager.hasPermission(user, Permission.forName(permission), this.getValidationTarget())) {
                    final String userName = user != null ? user.getName() : "anonymous";
                    if (log.isDebugEnabled()) {
                        log.debug(userName + " has no " + permission + " permission over " + this.getValidationTarget());
                    }
                    // This message lacks APPLICATION_PERMISSION_ERROR, so execute() answers 403.
                    throw new ApplicationPermissionException(userName + " has no " + permission + " permission over " + this.getValidationTarget());
                }

            }

        }
    }

    /**
     * Because of this order, an unsupported annotation fails before any app or permission check
     * runs.
     */
    protected RestCommand validate() throws ApplicationPermissionException {
        validateAllowedAnnotations();
        validateApplication();
        validatePermissions();
        return this;
    }

    /**
     * Subclasses can override this to check permissions against a specific object instead of the
     * whole application.
     */
    public Object getValidationTarget() {
        return PermissionManager.TARGET_APPLICATION;
    }

    public Response execute() {
        try {
            // validate() is overridable, so a subclass's extra checks run here before doExecute().
            return this.validate().doExecute();
        } catch (ApplicationPermissionException e) {
            logException(e);
            if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)) {
                return Response.status(Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).type("application/json").build();
            } else {
                return Response.status(Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).type("application/json").build();
            }
        } catch (MarkupValidationException e) {
            logException(e);
            return Response.status(Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).type("application/json").build();
        } catch (WorkflowException e) {
            logException(e);
            return Response.status(Status.BAD_REQUEST).entity(ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.workflow.error", new String[]{StringEscapeUtils.escapeHtml4(e.getMessage())})).type("application/json").build();
        } catch (Exception e) {
            log.warn("Cannot execute action", e);
            logException(e);
            // Falls back to fixed text when the exception has no message.
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage() != null ? StringEscapeUtils.escapeHtml4(e.getMessage()) : "Internal server error").type("application/json").build();
        }
    }

    private void logException(Exception e) {
        if (log.isDebugEnabled()) {
            log.debug("{} generated from class: {} method: {}: {}", new Object[]{e.getClass().getName(), this.getClass().getName(), this.getClass().getEnclosingMethod().getName(), e.getMessage()});
        }
    }

    public abstract Response doExecute() throws Exception;

    protected void validateAllowedAnnotations() {
        final Set<Annotation> annotations = new HashSet<>();
        annotations.addAll(Arrays.asList(this.getClass().getEnclosingMethod().getAnnotations()));
        annotations.addAll(Arrays.asList(this.getClass().getAnnotations()));
        final List<String> invalid = annotations.stream()
                .filter(a -> a.annotationType() != PermissionRequired.class && a.annotationType() != WorkflowsAppRequired.class && a.annotationType() != WorkflowsLiteAppRequired.class)
                .map(Annotation::toString).filter(a -> ignoreAnnotations.stream().noneMatch(a::contains)).filter(a -> !validAnnotations.contains(a)).collect(Collectors.toList());
        if (!invalid.isEmpty()) {
            throw new RuntimeException("Unsupported annotation " + invalid.get(0) + " in RestComamnd at " + this.getClass().getName() + " " + this.getClass().getEnclosingMethod().getName());
        }
    }
}
