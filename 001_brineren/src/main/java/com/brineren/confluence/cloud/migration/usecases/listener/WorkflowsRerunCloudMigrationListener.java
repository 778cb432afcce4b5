/*
 * Adds rerun support to the migration listener: a rerun repeats the parent class's full
 * start-of-migration flow. Only the rerun transfer id is used to fetch containers and upload data,
 * and the original transfer id is only logged.
 */
package com.brineren.confluence.cloud.migration.usecases.listener;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.RerunnableDiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.cloud.migration.usecases.contracts.GenerateCloudMappings;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered and exported like its parent, so the plugin provides both this rerunnable listener
 * and the plain one as separate beans.
 */
@Component
@ExportAsService
public class WorkflowsRerunCloudMigrationListener extends WorkflowsCloudMigrationListener implements RerunnableDiscoverableListener {
    /**
     * Shadows the parent's logger so that rerun messages are logged under this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger(WorkflowsRerunCloudMigrationListener.class);

    /**
     * The parameters carry no qualifiers; the two presenters are told apart by their generic
     * types, File and String. All five are passed unchanged to the parent constructor.
     */
    public WorkflowsRerunCloudMigrationListener(PluginLicenseManager pluginLicenseManager,
                                                Presenter<File> fileJsonPresenter,
                                                Presenter<String> jsonPresenter,
                                                GeneratePageActivityMigrationData generatePageActivity,
                                                GenerateCloudMappings generateCloudMappings) {
        super(pluginLicenseManager, fileJsonPresenter, jsonPresenter, generatePageActivity, generateCloudMappings);
    }

    @Override
    public void onRerunAppMigration(AppCloudMigrationGateway appCloudMigrationGateway,
                                    String originalTransferId,
                                    String rerunTransferId,
                                    MigrationDetailsV1 migrationDetailsV1) {
        log.info("Re-running migration with original transferId: " + originalTransferId + ", rerun transferId: " + rerunTransferId);
        // Runs the normal flow with the rerun transferId, so data is uploaded under the
        // rerun transfer.
        this.onStartAppMigration(appCloudMigrationGateway, rerunTransferId, migrationDetailsV1);
    }


}
