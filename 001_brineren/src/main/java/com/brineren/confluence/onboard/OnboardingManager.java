/*
 * Contract for onboarding: whether to show the onboarding panel for a user on a page, saving the
 * user's choice to hide it, and listing spaces offered for workflows.
 */
package com.brineren.confluence.onboard;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.AtlassianCoreException;
import com.brineren.confluence.workflow.rest.model.RestSpace;

import java.util.List;

public interface OnboardingManager {
  boolean showPage(ConfluenceUser user, AbstractPage page);

  void savePageHideCheck(ConfluenceUser user) throws AtlassianCoreException;

  List<RestSpace> getSpacesForCurrentUser();
}
