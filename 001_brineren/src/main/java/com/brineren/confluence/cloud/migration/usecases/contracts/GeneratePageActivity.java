/*
 * Contract for deriving a list of activities from a single Confluence page, with a second method
 * for that page's current activity.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

public interface GeneratePageActivity {
    List<Activity> generateActivity(AbstractPage page);
    List<Activity> generateCurrentActivity(AbstractPage page);
}
