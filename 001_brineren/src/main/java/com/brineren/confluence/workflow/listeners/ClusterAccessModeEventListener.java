/*
 * Pauses and resumes the workflow scheduled jobs when the cluster's access mode changes. On each
 * ClusterAccessModeEvent it walks the fixed list of job keys. For each key it calls either disable
 * or enable on Confluence's ScheduledJobManager, which it finds by reflection with a JobId
 * argument. The manager is fetched once, from ContainerManager, when the listener is built.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.util.WorkflowsListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClusterAccessModeEventListener extends WorkflowsListener {

  private static final Logger log = LoggerFactory.getLogger(ClusterAccessModeEventListener.class);

  private final ScheduledJobManager scheduledJobManager;
  /**
   * The job keys acted on, in this order. Each one is wrapped in a JobId before the call.
   */
  public static final String[] WORKFLOWS_SCHEDULES_JOBS_KEYS = {"workflowsPersistentQueueJobConfig",
    "workflowExpirationJobConfig", "overdueReadAckJobConfig", "contentPropertyPersistenceJobConfig",
    "jCPUpdaterJobConfig"};
  public static final String WORKFLOWS_SCHEDULE_JOBS_GROUP = "DEFAULT";

  public ClusterAccessModeEventListener(@ComponentImport EventPublisher eventPublisher) {
    super(eventPublisher);
    // Fetched by bean name from the container rather than passed into the constructor.
    this.scheduledJobManager = (ScheduledJobManager) ContainerManager.getComponent("scheduledJobManager");
  }

  @EventListener
  public void onClusterAccessMode(ClusterAccessModeEvent event) {
    toggleWorkflowsScheduledJobs(event.getAccessMode());
  }

  private void toggleWorkflowsScheduledJobs(AccessMode accessMode) {
    for (String scheduledJobKey : WORKFLOWS_SCHEDULES_JOBS_KEYS) {
      Object parameter = JobId.of(scheduledJobKey);
      Class parameterClass = JobId.class;
      // Only READ_ONLY disables. Any other access mode enables, so a switch back from read-only
      // calls enable once for each of the five keys.
      invokeJobManager((accessMode.equals(AccessMode.READ_ONLY) ? "disable" : "enable"), parameterClass, parameter);
    }
  }

  /**
   * The method is resolved by name and parameter type on each call, so methodName must match a
   * public ScheduledJobManager method that takes a JobId.
   */
  private void invokeJobManager(String methodName, Class parameterClassType, Object parameter) {
    try {
      Method method = ScheduledJobManager.class.getMethod(methodName, parameterClassType);
      method.invoke(scheduledJobManager, parameter);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      // Any failure, including an exception thrown inside the job manager, is logged and
      // swallowed. The loop in toggleWorkflowsScheduledJobs therefore still reaches the remaining
      // keys.
      log.error("Error detected while invoking enable/disable in scheduledJobManager", e);
    }
  }
}
