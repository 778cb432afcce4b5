/*
 * Starts the plugin through the host launcher and checks how it reacts to three kinds of host
 * event. Switching the site to read-only and back must disable and then re-enable the expiration
 * job. An already installed sibling approvals app must leave the plugin disabled, while the plugin
 * alone stays enabled. Publishing a space-blueprint event must link the new space to the templates
 * listed for the blueprint's category. Each test calls start, which sets the launcher and host
 * fields; the after-each hook then stops that launcher.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.workflowcontainer.DefaultLinkedTemplateManager;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;

import hoststub.Host;
import hoststub.HostLauncher;
import hoststub.plugin.HostPlugin;
import hoststub.plugin.HostPluginAccessor;
import hoststub.scheduler.HostScheduler;
import hoststub.settings.HostAccessModeService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The engine's listeners of host events, with the plugin as the host launcher starts it: the site's access mode, the
 * plugin system's enabled events and the create-content plugin's space blueprints.
 */
class WorkflowListenersTest {
    /**
     * Key under which the plugin's enabled state is read from the plugin accessor.
     */
    private static final String PLUGIN_KEY = "com.brineren.workflow";
    /**
     * Scheduled job whose enabled flag shows whether the plugin's jobs are paused by read-only
     * mode.
     */
    private static final JobId EXPIRATION_JOB = JobId.of("workflowExpirationJobConfig");

    private HostLauncher launcher;
    private Host host;

    /**
     * Must be the first call in every test. It fills launcher and host, and stop dereferences
     * launcher, so a test that skipped it would fail in the after-each hook with a
     * NullPointerException. The consumer goes to the launcher as beforePluginStart; the
     * sibling-app test uses it to install another app.
     */
    private void start(Consumer<Host> beforePluginStart) throws Exception {
        launcher = HostLauncher.start(0, null, beforePluginStart);
        host = launcher.getHost();
    }

    @AfterEach
    void stop() {
        launcher.stop();
    }

    @Test
    void aReadOnlySitePausesTheScheduledJobsUntilItIsWritableAgain() throws Exception {
        start(started -> { });
        // The services are looked up by their interface and cast to the stub types, which add
        // setReadOnly and isEnabled for the test to drive and inspect.
        HostAccessModeService accessMode = (HostAccessModeService) host.get(AccessModeService.class);
        HostScheduler scheduler = (HostScheduler) host.get(ScheduledJobManager.class);
        // Shows the job is enabled at the start, so the next assertion proves the read-only switch
        // turned it off.
        assertTrue(scheduler.isEnabled(EXPIRATION_JOB));

        accessMode.setReadOnly(true);
        assertFalse(scheduler.isEnabled(EXPIRATION_JOB));

        accessMode.setReadOnly(false);
        assertTrue(scheduler.isEnabled(EXPIRATION_JOB));
    }

    @Test
    void aSiblingWorkflowsAppAlreadyEnabledDisablesThePlugin() throws Exception {
        // The sibling app goes in through the callback given to start, so it is installed before
        // the assertions on the plugin's own enabled state.
        start(started -> ((HostPluginAccessor) started.get(PluginAccessor.class))
                .install(HostPlugin.of("com.brineren.workflow.approvals", "Approvals")));
        PluginAccessor plugins = host.get(PluginAccessor.class);
        assertFalse(plugins.isPluginEnabled(PLUGIN_KEY));
        assertTrue(plugins.isPluginEnabled("com.brineren.workflow.approvals"));
    }

    @Test
    void aloneThePluginStaysEnabled() throws Exception {
        start(started -> { });
        assertTrue(host.get(PluginAccessor.class).isPluginEnabled(PLUGIN_KEY));
    }

    @Test
    void aSpaceFromABlueprintIsLinkedToTheTemplatesOfItsCategory() throws Exception {
        start(started -> { });
        // Registers a template named Review; the label link below refers to it by that name.
        host.getPluginContext().getBean(WorkflowTemplateManager.class).addWorkflowTemplate(null,
                "{workflow:name=Review}{state:Draft}{state}{workflow}");
        DefaultLinkedTemplateManager links = host.getPluginContext().getBean(DefaultLinkedTemplateManager.class);
        // Maps the blueprint category "handbook" to the Review template.
        links.addSpaceLabelLink("handbook", "Review");

        SpaceBlueprint blueprint = new SpaceBlueprint();
        blueprint.setCategory("handbook");
        // Publishes the creation of space DOC from a blueprint whose category is "handbook", which
        // the listener must resolve to the Review link.
        host.get(EventPublisher.class).publish(new SpaceBlueprintCreateEvent(this, host.get(SpaceManager.class).getSpace("DOC"), blueprint));

        // Reads back through the LinkedTemplateManager interface rather than the concrete manager.
        LinkedTemplateManager linked = links;
        assertEquals(List.of("Review"), linked.getLinkedTemplateNames("DOC"));
    }
}
