/*
 * Web condition that shows the onboarding top bar only inside a space context. A user must be
 * logged in, the workflow configuration must enable the top bar, and the render context must hold
 * a non-null "space" entry.
 */
package com.brineren.confluence.onboard.action.condition;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.Map;

public class OnboardTopBarSpaceContextVisibilityCondition implements Condition {

    private final WorkflowConfigurationManager workflowConfigurationManager;

    public OnboardTopBarSpaceContextVisibilityCondition(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        // The checks short-circuit left to right, so the configuration is never asked for
        // anonymous users.
        return AuthenticatedUserThreadLocal.get() != null && workflowConfigurationManager.isOnboardTopBarEnabled() && map.get("space") != null;
    }
}
