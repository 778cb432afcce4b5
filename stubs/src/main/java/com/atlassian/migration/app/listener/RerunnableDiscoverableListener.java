// Stand-in for the cloud migration assistant's listener that may send an app's data again for an earlier transfer.
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

public interface RerunnableDiscoverableListener extends DiscoverableListener {
    void onRerunAppMigration(AppCloudMigrationGateway gateway, String originalTransferId, String rerunTransferId,
                             MigrationDetailsV1 migrationDetails);
}
