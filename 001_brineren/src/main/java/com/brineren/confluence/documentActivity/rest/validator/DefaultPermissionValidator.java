/*
 * Gates REST operations on pages and spaces using the annotations the caller collected from the
 * resource method. It denies by throwing ApplicationPermissionException and allows by returning
 * normally. Both validate overloads and validatePages share one page path, while validateSpaces
 * uses a separate space path. Each path first looks for its own marker annotation and returns at
 * once if it is absent. Otherwise the current user is read from AuthenticatedUserThreadLocal for
 * each id, so a call with no authenticated user on the thread is denied.
 */
package com.brineren.confluence.documentActivity.rest.validator;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link PermissionValidator} that supports to validate permissions by using annotations.
 * <p></p>
 * It grants or denies access to resources based on the annotations provided in argument to each validate,
 * validatePages or validateSpaces method. The page validations will by default allow all the operations unless
 * one of the annotations included in the annotations
 * argument received is a @{@link WorkflowVisibilityPermissionsRequired}.
 * <p></p>
 * And in the case of the validateSpaces, the same applies but in order to validate if a certain space is allowed,
 * it will check whether the currently authenticated user has, over that space, the permission named by the
 * {@link PermissionRequired} annotation contained in the annotations argument.
 */
@Component("permissionValidator")
public class DefaultPermissionValidator implements PermissionValidator {

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final AccessModeService accessModeService;
    private final PermissionManager permissionManager;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    public DefaultPermissionValidator(WorkflowConfigurationManager workflowConfigurationManager,
                                      @ComponentImport AccessModeService accessModeService,
                                      @ComponentImport PermissionManager permissionManager,
                                      @ComponentImport PageManager pageManager,
                                      @ComponentImport SpaceManager spaceManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.accessModeService = accessModeService;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    /**
     * A null pageId becomes a one-element list holding null, which the page path filters out, so
     * it is denied whenever the workflow-visibility annotation is present.
     */
    @Override
    public void validate(Collection<Annotation> annotations, Long pageId) throws ApplicationPermissionException {
        validateWorkflowVisibilityPermission(annotations, Collections.singletonList(pageId));
    }

    @Override
    public void validate(Collection<Annotation> annotations) throws ApplicationPermissionException {
        // Delegates with a null page id. With no WorkflowVisibilityPermissionsRequired annotation
        // this passes; otherwise singletonList(null) filters down to an empty list and the call is
        // denied.
        validate(annotations, null);
    }

    @Override
    public void validatePages(Collection<Annotation> annotations, List<Long> pageIds)
            throws ApplicationPermissionException {
        validateWorkflowVisibilityPermission(annotations, pageIds);
    }

    @Override
    public void validateSpaces(Collection<Annotation> annotations, List<String> spaceKeys)
            throws ApplicationPermissionException {
        validateSpaceAdminPermission(annotations, spaceKeys);
    }

    private void validateWorkflowVisibilityPermission(Collection<Annotation> annotations, List<Long> pagesId)
            throws ApplicationPermissionException {
        // Matches on the exact annotation type, so an annotation of any other type does not
        // trigger the check, even one that is itself annotated with this type.
        boolean noWorkflowVisibilityPermissionsRequired = annotations.stream()
                .noneMatch(a -> a.annotationType().equals(WorkflowVisibilityPermissionsRequired.class));
        if (noWorkflowVisibilityPermissionsRequired) {
            return;
        }

        // A null list is denied here rather than treated as nothing to check.
        if (pagesId == null) {
            throw new ApplicationPermissionException("Forbidden: invalid page. Cannot perform validation.");
        }

        List<Long> pagesIdWithoutNulls = pagesId.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // For example [null, null] filters to an empty list and is denied, while [null, 42] checks
        // only page 42.
        if (pagesIdWithoutNulls.isEmpty()) {
            throw new ApplicationPermissionException("Forbidden: invalid page. Cannot perform validation.");
        }

        // Every listed page must pass. The first page that fails throws, and the remaining ids are
        // not examined.
        for (Long pageId : pagesIdWithoutNulls) {
            AbstractPage target = null;
            if (pageId != null) {
                target = pageManager.getAbstractPage(pageId);
            }
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // Both an id that resolves to no page and a missing authenticated user land in the
            // else branch and deny.
            if (user != null && target != null) {
                // A page passes when its space's history visibility is ANY, whatever the user's
                // edit rights, or otherwise when the user holds EDIT on that page. The visibility
                // setting is checked first, so the edit lookup runs only when it is not ANY.
                if (!hasEditPermissionOverrideSettingEnabled(target.getSpaceKey()) && !canEdit(user, target)) {
                    throw new ApplicationPermissionException("Forbidden: The user has no edit permission on the page "
                            + pageId
                            + " and the Workflows visibility configuration setting does not allow to override that restriction.");
                }
            } else {
                throw new ApplicationPermissionException("Forbidden: No user or invalid page " + pageId
                        + " has been specified. Cannot perform validation.");
            }
        }
    }

    private void validateSpaceAdminPermission(Collection<Annotation> annotations, List<String> spaceKeys)
            throws ApplicationPermissionException {
        boolean noPermissionRequired = annotations.stream()
                .noneMatch(a -> a.annotationType().equals(PermissionRequired.class));
        if (noPermissionRequired) {
            return;
        }

        // Null keys are dropped. If nothing remains, for example from an empty list, the loop does
        // not run and the call returns without denying, unlike the page path.
        List<String> spaceKeysWithoutNulls = spaceKeys.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        for (String spaceKey : spaceKeysWithoutNulls) {
            Space space = null;
            if (spaceKey != null) {
                space = spaceManager.getSpace(spaceKey);
            }
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            if (user != null && space != null) {
                // The Optional is never empty here, because the early return above only falls
                // through when a PermissionRequired annotation exists.
                Optional<Annotation> annotation = annotations.stream()
                        .filter(a -> a.annotationType().equals(PermissionRequired.class))
                        .findFirst();
                // Only the first name in the annotation's value array is used. It is turned into a
                // Permission with Permission.forName and checked against the resolved space.
                if (!permissionManager.hasPermission(user, Permission.forName(((PermissionRequired) annotation.get()).value()[0]), space)) {
                    throw new ApplicationPermissionException(user.getName() + " has no admin permission over " + space);
                }
            } else {
                throw new ApplicationPermissionException("Forbidden: No user or invalid space " + spaceKey
                        + " has been specified. Cannot perform validation.");
            }
        }
    }

    /**
     * True when the space's configured history visibility equals WorkflowVisibilityInternal.ANY.
     * Any other value, including null, returns false and leaves the edit check in force.
     */
    private boolean hasEditPermissionOverrideSettingEnabled(String spaceKey) {
        return WorkflowVisibilityInternal.ANY.equals(workflowConfigurationManager.getHistoryVisibility(spaceKey));
    }

    /**
     * Wraps the EDIT permission lookup in the access mode service's read-only access exemption and
     * returns its boolean result.
     */
    private boolean canEdit(ConfluenceUser user, AbstractPage target) {
        return accessModeService.withReadOnlyAccessExemption(() ->
                permissionManager.hasPermission(user, Permission.EDIT, target));
    }
}
