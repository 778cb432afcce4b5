/*
 * Confluence action behind the onboarding page. Any logged-in user may run it without a space and
 * without view permission checks, and execute only runs the base action before reporting SUCCESS.
 * The framework injects the space and the dark feature manager through their setters, and the
 * getters expose both.
 */
package com.brineren.confluence.onboard.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;

public class OnboardingAction extends ConfluenceActionSupport implements SpaceAware {
    private Space space;

    @ComponentImport
    private DarkFeatureManager darkFeatureManager;

    @Override
    public String execute() throws Exception {
        super.execute();

        return SUCCESS;
    }

    @Override
    public boolean isPermitted() {
        // Anonymous requests are refused, and every authenticated user passes.
        return !isAnonymousUser();
    }

    @Override
    public boolean isSpaceRequired() {
        // Returning false lets the action run outside a space, so getSpace may return null.
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return false;
    }

    @Override
    public void setSpace(Space space) {
        this.space = space;
    }

    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    public Space getSpace() {
        return space;
    }

    public DarkFeatureManager getDarkFeatureManager() {
        return darkFeatureManager;
    }
}
