/*
 * Base for REST resources that report statistics. It holds the permission, space, page and
 * workflow-feature managers, and its static statistics helper turns three lazily read figures into
 * a JSON-ready response or an error status.
 */
package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.workflow.WorkflowException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractUsageStatsResource {

  private static final Logger log = LoggerFactory.getLogger(AbstractUsageStatsResource.class);

  protected final PermissionManager permissionManager;
  protected final SpaceManager spaceManager;
  protected final PageManager pageManager;
  protected final WorkflowsFeatureManager workflowsFeatureManager;

  /**
   * Looks up each manager through PluginContainerManager, for when the resource is created without
   * injection.
   */
  public AbstractUsageStatsResource() {
    this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
    this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
    this.pageManager = PluginContainerManager.getComponent(PageManager.class);
    this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
  }

  /**
   * Takes the managers directly, so callers can supply their own instances.
   */
  public AbstractUsageStatsResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager, WorkflowsFeatureManager workflowsFeatureManager) {
    this.permissionManager = permissionManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.workflowsFeatureManager = workflowsFeatureManager;
  }

  /**
   * One figure of a statistic, read from its service.
   */
  protected interface Statistic {
    /**
     * An IllegalArgumentException thrown here is also caught by statistics and becomes a 400.
     */
    Object get() throws WorkflowException;
  }

  /**
   * The maximum, minimum and average of a statistic for the filter: 400 without a filter or for invalid input, 403
   * where the service refuses.
   */
  protected static Response statistics(Object filter, String name, Statistic maximum, Statistic minimum, Statistic average) {
    try {
      // A missing filter is thrown as IllegalArgumentException so that it goes through the same
      // 400 handling as invalid input.
      if (filter == null) {
        throw new IllegalArgumentException("A filter is required.");
      }
      // LinkedHashMap keeps the keys in the order maximum, minimum, average. The figures are read
      // in that order, and the first exception skips the rest.
      Map<String, Object> stats = new LinkedHashMap<>();
      stats.put("maximum", maximum.get());
      stats.put("minimum", minimum.get());
      stats.put("average", average.get());
      return Response.ok(stats).build();
    } catch (IllegalArgumentException e) {
      log.warn("Invalid {} statistics request: {}", name, e.getMessage());
      // The message is HTML-escaped before it goes into the response body. Other runtime
      // exceptions are not caught here and pass on to the caller.
      return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
    } catch (WorkflowException e) {
      log.warn("{} statistics refused: {}", name, e.getMessage());
      return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
    }
  }
}
