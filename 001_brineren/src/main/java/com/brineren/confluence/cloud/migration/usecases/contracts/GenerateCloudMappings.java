package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;
import java.util.Map;

/**
 * Builds the migration data of pages and their activities.
 */
public interface GenerateCloudMappings {
    /**
     * The migration data with each target and performer given its cloud id from the transfer's mappings.
     */
    Migration generateMigrationData(AppCloudMigrationGateway gateway, Map<AbstractPage, List<Activity>> pageActivities,
                                    String transferId, MigrationDetailsV1 migrationDetails);

    /**
     * The migration data without cloud ids: the cloud targets repeat the server ones.
     */
    Migration generateMigrationDebugData(Map<AbstractPage, List<Activity>> pageActivities);
}
