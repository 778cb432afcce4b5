package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;

/**
 * Common base for usage statistics resources that need permission, space, page and feature
 * managers.
 */
public class AbstractUsageStatsResource {


  protected final PermissionManager permissionManager;
  protected final SpaceManager spaceManager;
  protected final PageManager pageManager;
  protected final WorkflowsFeatureManager workflowsFeatureManager;

  /**
   * Looks every manager up from PluginContainerManager at construction time.
   */
  public AbstractUsageStatsResource() {
    this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
    this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
    this.pageManager = PluginContainerManager.getComponent(PageManager.class);
    this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
  }

  /**
   * Takes the managers directly instead of looking them up.
   */
  public AbstractUsageStatsResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager, WorkflowsFeatureManager workflowsFeatureManager) {
    this.permissionManager = permissionManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.workflowsFeatureManager = workflowsFeatureManager;
  }
}
