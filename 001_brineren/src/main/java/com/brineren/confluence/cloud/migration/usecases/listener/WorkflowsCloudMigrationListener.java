/*
 * Runs the server side of an app cloud migration. When a transfer starts, the listener pages
 * through the transfer's Confluence space containers fifty at a time, asks the activity use case
 * for each page's current activities, and merges the results into one map. The cloud-mapping use
 * case turns that map into a Migration. The file presenter writes the Migration to a temporary
 * JSON file, which is then streamed to the gateway's app-data output for the transfer. Any failure
 * is logged and rethrown unchecked.
 */
package com.brineren.confluence.cloud.migration.usecases.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.GenerateCloudMappings;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Exported as a plugin service as well as a Spring bean, so the listener is visible outside this
 * plugin's own context.
 */
@Component
@ExportAsService
public class WorkflowsCloudMigrationListener implements DiscoverableListener {
    private static final Logger log = LoggerFactory.getLogger(WorkflowsCloudMigrationListener.class);

    private final PluginLicenseManager licenseManager;
    private final Presenter<File> fileJsonPresenter;
    private final Presenter<String> jsonPresenter;
    private final GeneratePageActivityMigrationData pageActivityGeneratorUseCase;
    private final GenerateCloudMappings generateCloudMappings;
    /**
     * A plain mapper without the presenters' mix-ins, used only to log the migration details.
     */
    private final ObjectMapper objectMapper;
    private static final int SPACE_CONTAINERS_BATCH = 50;

    /**
     * The qualifiers pick the beans registered under the names fileJsonPresenter and
     * jsonPresenter, which are the names on the two presenter classes.
     */
    public WorkflowsCloudMigrationListener(@ComponentImport PluginLicenseManager pluginLicenseManager,
                                           @Qualifier("fileJsonPresenter") Presenter<File> fileJsonPresenter,
                                           @Qualifier("jsonPresenter") Presenter<String> jsonPresenter,
                                           GeneratePageActivityMigrationData generatePageActivity,
                                           GenerateCloudMappings generateCloudMappings) {
        this.licenseManager = pluginLicenseManager;
        this.fileJsonPresenter = fileJsonPresenter;
        this.jsonPresenter = jsonPresenter;
        this.pageActivityGeneratorUseCase = generatePageActivity;
        this.generateCloudMappings = generateCloudMappings;
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId,
                                    MigrationDetailsV1 migrationDetails) {
        try {
            log.info("Migration context summary: " + objectMapper.writeValueAsString(migrationDetails));
            // Filled across all batches. If the same page comes back in more than one batch,
            // putAll keeps the list from the later batch.
            Map<AbstractPage, List<Activity>> pageActivitiesMap = new HashMap<>();
            PaginatedContainers paginatedSiteContainers = gateway.getPaginatedContainers(transferId, ContainerType.ConfluenceSpace, SPACE_CONTAINERS_BATCH);
            // Each iteration handles one page of up to 50 containers. With no containers the loop
            // is skipped, and an empty map goes on to the mapping step.
            while(paginatedSiteContainers.next()) {
                List<String> spaceKeys = paginatedSiteContainers
                        .getContainers()
                        .stream()
                        .filter(container -> container instanceof ConfluenceSpaceContainerV1)
                        .map(container -> ((ConfluenceSpaceContainerV1) container).getKey())
                        .collect(Collectors.toList());
                Map<AbstractPage, List<Activity>> collectedActivities = this.pageActivityGeneratorUseCase.generatePageCurrentActivityForSpace(spaceKeys);
                pageActivitiesMap.putAll(collectedActivities);
            }
            // Runs once, after all batches, with the full map; the gateway and transferId are
            // passed straight through.
            Migration migration = this.generateCloudMappings.generateMigrationData(gateway, pageActivitiesMap, transferId, migrationDetails);

            if(log.isDebugEnabled()) {
                List<MigrationEntity> migrationEntities = migration.migrationEntities;
                if(migrationEntities != null) {
                    log.debug("Number of entities to send:" + migrationEntities.size());
                    for (MigrationEntity entity : migrationEntities) {
                        if(entity != null) {
                            log.debug("Activities for migration entity: " + entity.getContentId());
                            // Fully qualified because the imported Activity is the
                            // document-activity entity, whereas migration entities hold the
                            // migration-domain Activity.
                            for (com.brineren.confluence.cloud.migration.entity.domain.activity.Activity activity : entity.getActivities()) {
                                log.debug("Activity: " + this.jsonPresenter.present(activity));
                            }
                        }
                    }

                }
            }

            // If serialization fails, the presenter returns null and the length call below throws;
            // the catch then reports it like any other error.
            File jsonActivities = fileJsonPresenter.present(migration);
            log.info("Sending {} bytes of data for transferId {} ", jsonActivities.length(), transferId);
            sendActivitiesToMigrationService(gateway, transferId, jsonActivities);

        } catch (Exception e) {
            log.error("Error during the migration process", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the whole JSON file into the app-data stream that the gateway opens for this
     * transfer. The file input is closed by try-with-resources, and the gateway stream is closed
     * explicitly after the copy. The temporary file is left in place.
     */
    private void sendActivitiesToMigrationService(AppCloudMigrationGateway gateway, String transferId, File jsonActivities) throws IOException {
        OutputStream atlassianMigrationDataStream = gateway.createAppData(transferId);
        try (InputStream activitiesDataStream = Files.newInputStream(jsonActivities.toPath())) {
            IOUtils.copy(activitiesDataStream, atlassianMigrationDataStream);
        }
        atlassianMigrationDataStream.close();
    }

    /**
     * The cloud and server app keys are both the plugin key from the license manager, so the two
     * sides share one identifier.
     */
    @Override
    public String getCloudAppKey() {
        return this.licenseManager.getPluginKey();
    }

    @Override
    public String getServerAppKey() {
        return this.licenseManager.getPluginKey();
    }

    /**
     * Returns a new mutable set holding the four scopes this listener declares for the migration.
     */
    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER,
                        AccessScope.MIGRATION_TRACING_PRODUCT, AccessScope.MIGRATION_TRACING_IDENTITY)
                .collect(Collectors.toCollection(HashSet::new));
    }
}
