/*
 * Decides whether the onboarding panel appears for a user on a page, records a user's choice to
 * hide it, and lists spaces offered for workflows. showPage runs a fixed sequence of checks. The
 * checks are: onboarding enabled and licensed; a force-show dark feature that bypasses the rest;
 * page age; page creator; page workflow permissions; new installation; and a per-user hide
 * preference that savePageHideCheck sets.
 */
package com.brineren.confluence.onboard;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.util.keys.OnBoardKeys;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.rest.model.RestSpace;
import com.brineren.confluence.workflow.rules.permission.PermissionRule;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DefaultOnboardingManager implements OnboardingManager {

  private static final Logger log = LoggerFactory.getLogger(DefaultOnboardingManager.class);
  private final UserAccessor userAccessor;
  private final WorkflowsFeatureManager workflowsFeatureManager;
  private final WorkflowConfigurationManager workflowConfigurationManager;
  private final PermissionRule<AbstractPage> hasPageWorkflow;
  private final PermissionRule<AbstractPage> canHavePageWorkflow;
  private final PermissionRule<Space> canAddSpaceWorkflow;
  private final DarkFeatureManager darkFeatureManager;
  private final AdhocWorkflowsLicenseManager workflowsLicenseManager;
  private final SpaceManager spaceManager;
  /**
   * User-preference key for the hide flag. It is suffixed with the plugin key, so each plugin key
   * keeps its own flag.
   */
  private final String pageHideCheck;

  public DefaultOnboardingManager(
      @ComponentImport UserAccessor userAccessor,
      WorkflowsFeatureManager workflowsFeatureManager,
      WorkflowConfigurationManager workflowConfigurationManager,
      @Qualifier("hasPageWorkflow") PermissionRule<AbstractPage> hasPageWorkflow,
      @Qualifier("canHavePageWorkflow") PermissionRule<AbstractPage> canHavePageWorkflow,
      @Qualifier("canAddSpaceWorkflow") PermissionRule<Space> canAddSpaceWorkflow,
      @ComponentImport DarkFeatureManager darkFeatureManager,
      AdhocWorkflowsLicenseManager workflowsLicenseManager,
      @ComponentImport SpaceManager spaceManager) {
    this.userAccessor = userAccessor;
    this.workflowsFeatureManager = workflowsFeatureManager;
    this.workflowConfigurationManager = workflowConfigurationManager;
    this.hasPageWorkflow = hasPageWorkflow;
    this.canHavePageWorkflow = canHavePageWorkflow;
    this.canAddSpaceWorkflow = canAddSpaceWorkflow;
    this.darkFeatureManager = darkFeatureManager;
    this.workflowsLicenseManager = workflowsLicenseManager;
    this.spaceManager = spaceManager;
    this.pageHideCheck = OnBoardKeys.PAGE_HIDE_CHECK + "-" + workflowsFeatureManager.getPluginKey();
  }

  @Override
  public boolean showPage(ConfluenceUser user, AbstractPage page) {

    if (page == null) return false;
    
    // Computed up front because the force-show branch returns it directly and skips every later
    // check.
    final boolean onBoardEnable =
        workflowConfigurationManager.isOnboardEnabled() && workflowsLicenseManager.isLicensed();

    // a dark feature forces the onboarding items to be shown
    if (darkFeatureManager
        .isEnabledForAllUsers(DarkFeatureKeys.ONBOARDING_ITEMS_FORCE_SHOW)
        .orElse(false)) {
      return onBoardEnable;
    }

    // check if the page is older than a day
    if (Duration.between(page.getLastModificationDate().toInstant(), Instant.now()).toMillis()
        > Duration.ofDays(1).toMillis()) {
      return false;
    }

    if (!onBoardEnable) {
      return false;
    }

    // check if the page was created by the current user
    if (user != null && page.getCreator() != null && !page.getCreator().equals(user)) {
      return false;
    }

    if (!hasPermission(page)) return false;

    // ensure the plugin is a new installation
    if (!workflowsFeatureManager.isNewInstallation()) {
      return false;
    }

    // Missing preferences hide the panel instead of defaulting to shown.
    UserPreferences userPreferences = userAccessor.getUserPreferences(user);
    if (userPreferences == null) {
      return false;
    }

    // Returns the inverse of the stored flag, so once savePageHideCheck has stored true, this
    // returns false for that user.
    boolean panelShouldBeHidden = userPreferences.getBoolean(pageHideCheck);
    return !panelShouldBeHidden;
  }

  @Override
  public void savePageHideCheck(ConfluenceUser user) throws AtlassianCoreException {
    // Stores true under the same plugin-suffixed key that showPage reads, which turns the panel
    // off for this user on every page.
    userAccessor.getUserPreferences(user).setBoolean(pageHideCheck, true);
  }

  @Override
  public List<RestSpace> getSpacesForCurrentUser() {
    // Takes every space key with CURRENT status and drops keys whose space lookup returns null. It
    // keeps only spaces that pass canAddSpaceWorkflow and maps each one to its name and key.
    return this.spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT).stream()
        .map(this.spaceManager::getSpace)
        .filter(Objects::nonNull)
        .filter(this.canAddSpaceWorkflow::validate)
        .map(space -> new RestSpace(space.getName(), space.getKey()))
        .collect(Collectors.toList());
  }

  private boolean hasPermission(AbstractPage page) {
    // check if the user is able to add workflows to the page and that the page
    // does not already have a workflow
    return !hasPageWorkflow.validate(page) && canHavePageWorkflow.validate(page);
  }
}
