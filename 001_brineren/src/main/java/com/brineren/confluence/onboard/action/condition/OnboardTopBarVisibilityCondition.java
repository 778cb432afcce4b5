/*
 * Web condition that shows the onboarding top bar to logged-in users when the configuration
 * enables it and the context has no space. Its space test is the opposite of the space-context
 * condition's test, so for one context only one of the two can pass.
 */
package com.brineren.confluence.onboard.action.condition;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.Map;

public class OnboardTopBarVisibilityCondition implements Condition {

    private final WorkflowConfigurationManager workflowConfigurationManager;

    public OnboardTopBarVisibilityCondition(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        // A missing "space" key and a key mapped to null both count as no space.
        return AuthenticatedUserThreadLocal.get() != null &&
                workflowConfigurationManager.isOnboardTopBarEnabled() &&
                map.get("space") == null;
    }
}
