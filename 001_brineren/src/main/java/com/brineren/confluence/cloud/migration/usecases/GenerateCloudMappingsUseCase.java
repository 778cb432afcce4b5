/*
 * Turns pages with their document activities into the migration payload: one entity per page
 * holding its id, its space key, a restriction flag from the pre-flight check, and its activities
 * in the migration schema. Both public methods share generate, which maps each activity and then
 * passes it through a population step. The real run first reads the transfer's id mappings from
 * the gateway and fills in cloud ids, while the debug run applies identity and never calls the
 * gateway.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.GenerateCloudMappings;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.cloud.migration.usecases.mappers.ActivityMapper;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds the migration data: one entity per page (its id, space, whether it carries restrictions)
 * with its activities in the migration schema.
 */
@Component
public class GenerateCloudMappingsUseCase implements GenerateCloudMappings {
    private static final Logger log = LoggerFactory.getLogger(GenerateCloudMappingsUseCase.class);

    private final CloudMappingsData cloudMappingsData;
    private final CloudPopulationData cloudPopulationData;
    private final ValidatePreFlightCheck validatePreFlightCheck;
    /**
     * Created here rather than injected; it converts each document activity into the migration
     * schema before the population step sees it.
     */
    private final ActivityMapper activityMapper = new ActivityMapper();

    public GenerateCloudMappingsUseCase(CloudMappingsData cloudMappingsData,
                                        CloudPopulationData cloudPopulationData,
                                        ValidatePreFlightCheck validatePreFlightCheck) {
        this.cloudMappingsData = cloudMappingsData;
        this.cloudPopulationData = cloudPopulationData;
        this.validatePreFlightCheck = validatePreFlightCheck;
    }

    /**
     * The mappings of the pages and blog posts are asked for by id; the user mappings are read
     * whole.
     */
    @Override
    public Migration generateMigrationData(AppCloudMigrationGateway gateway, Map<AbstractPage, List<Activity>> pageActivities,
                                           String transferId, MigrationDetailsV1 migrationDetails) {
        // Ids are split by kind because pages and blog posts are looked up in separate mapping
        // namespaces; e.g. a BlogPost with id 42 adds "42" to blogPostIds, and any other
        // AbstractPage goes to pageIds.
        Set<String> pageIds = new HashSet<>();
        Set<String> blogPostIds = new HashSet<>();
        pageActivities.keySet().forEach(page -> (page instanceof BlogPost ? blogPostIds : pageIds).add(page.getIdAsString()));

        // The three readings are merged into the one map the population step searches by key, so a
        // key present in more than one namespace keeps the value of the later putAll.
        Map<String, String> mappings = new HashMap<>();
        mappings.putAll(cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.getValue(), pageIds));
        mappings.putAll(cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_BLOGPOST.getValue(), blogPostIds));
        mappings.putAll(cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.getValue()));
        log.debug("{} cloud mappings read for transfer {}", mappings.size(), transferId);

        // The lambda closes over the merged map, so every mapped activity is looked up against the
        // same mappings.
        return generate(pageActivities, activity -> cloudPopulationData.populateCloudData(activity, mappings));
    }

    @Override
    public Migration generateMigrationDebugData(Map<AbstractPage, List<Activity>> pageActivities) {
        // Identity leaves each activity exactly as ActivityMapper built it, with no mapping
        // lookup.
        return generate(pageActivities, UnaryOperator.identity());
    }

    private Migration generate(Map<AbstractPage, List<Activity>> pageActivities,
                               UnaryOperator<com.brineren.confluence.cloud.migration.entity.domain.activity.Activity> population) {
        // Distinct keys ask the pre-flight check once per space, e.g. five pages in two spaces
        // give two keys. An empty map skips the check, and nothing is marked restricted.
        List<String> spaceKeys = pageActivities.keySet().stream().map(AbstractPage::getSpaceKey).distinct().collect(Collectors.toList());
        Set<Long> restrictedIds = spaceKeys.isEmpty() ? new HashSet<>() : validatePreFlightCheck.getContentWithRestrictions(spaceKeys).stream()
                .map(ContentRestrictionWorkflowRecord::getContentId).collect(Collectors.toSet());

        Migration migration = new Migration();
        pageActivities.forEach((page, activities) -> {
            MigrationEntity entity = new MigrationEntity();
            entity.setContentId(page.getIdAsString());
            entity.setSpaceKey(page.getSpaceKey());
            // page.getId() is boxed to a Long to match the ids taken from the restriction records;
            // a page without such a record stays unrestricted.
            entity.setRestricted(restrictedIds.contains(page.getId()));
            List<com.brineren.confluence.cloud.migration.entity.domain.activity.Activity> migrationActivities = new ArrayList<>();
            // Each document activity gives exactly one migration activity, in source order: first
            // mapped, then populated.
            activities.forEach(activity -> migrationActivities.add(population.apply(activityMapper.map(activity))));
            entity.getActivities().addAll(migrationActivities);
            migration.migrationEntities.add(entity);
        });
        // The total counts entities, that is pages, not activities: three pages with seven
        // activities between them give 3.
        migration.totalNumberOfMigrationItems = migration.migrationEntities.size();
        return migration;
    }
}
