/*
 * Contract that takes a list of space keys and maps each page to its activities; the migration
 * listener calls the current-activity method once per batch of spaces.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;
import java.util.Map;

public interface GeneratePageActivityMigrationData {
    Map<AbstractPage, List<Activity>> generatePageActivitiesForSpace(List<String> spaceKey);
    Map<AbstractPage, List<Activity>> generatePageCurrentActivityForSpace(List<String> spaceKey);
}
