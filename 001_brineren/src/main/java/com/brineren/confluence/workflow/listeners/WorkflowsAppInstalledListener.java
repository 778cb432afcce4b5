/*
 * Keeps related workflow apps from running side by side. On every module-enabled event it collects
 * which of three fixed plugin keys are enabled. When two or more are enabled, it disables the
 * plugin owning the newly enabled module if that plugin is one of the three. Any exception from
 * the checks or from the disable is caught and logged at debug level.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowsAppInstalledListener extends WorkflowsListener {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsAppInstalledListener.class);

    private final PluginAccessor pluginAccessor;

    public WorkflowsAppInstalledListener(final @ComponentImport EventPublisher eventPublisher, final @ComponentImport PluginAccessor pluginAccessor) {
        super(eventPublisher);
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Runs on every module enable, not just installs. If more than one of the three app keys is
     * enabled, it disables the plugin that owns the just-enabled module if it is one of them.
     */
    @PluginEventListener
    public void handle(PluginModuleEnabledEvent event) {
        // Only the size and the contents of this list are used, so the order of the three checks
        // has no effect.
        List<String> installedAppsKeys = new ArrayList<>();
        try {
            if (pluginAccessor.isPluginEnabled("com.brineren.workflow.approvals")) {
                installedAppsKeys.add("com.brineren.workflow.approvals");
            }
            if (pluginAccessor.isPluginEnabled("com.brineren.cloud.approvals")) {
                installedAppsKeys.add("com.brineren.cloud.approvals");
            }
            if (pluginAccessor.isPluginEnabled("com.brineren.workflow")) {
                installedAppsKeys.add("com.brineren.workflow");
            }

            // Example: with two of the keys enabled, enabling a module of one of them disables
            // that plugin. Enabling a module of any other plugin changes nothing.
            if (installedAppsKeys.size() > 1 && installedAppsKeys.contains(event.getModule().getPlugin().getKey())) {
                log.error("Multiple Comala Workflow Family products installed, disabling app '" + event.getModule().getPlugin().getKey() + "'");
                event.getModule().getPlugin().disable();
            }
        } catch (Exception e) {
            // Failures, including any thrown by the disable call itself, are logged only at debug
            // level, so the listener never propagates an exception.
            log.debug("An error happened while disabling the app '" + event.getModule().getPlugin().getKey() + "'", e);
        }
    }
}
