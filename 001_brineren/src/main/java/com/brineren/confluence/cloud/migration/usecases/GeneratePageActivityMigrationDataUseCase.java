/*
 * Gathers, for a list of space keys, the pages that have workflow activity records together with
 * the document activities generated for each, keyed by page in insertion order. The two public
 * methods differ only in which GeneratePageActivity method builds the list. Both walk the spaces
 * in the given order, resolve each record's page id through the PageManager, and keep a page only
 * when it is the current version and its list is non-empty.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivity;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Collects the workflow activity of the pages of spaces for the migration: the pages that carry
 * workflow data, each with its activity (pages without any are left out).
 */
@Component
public class GeneratePageActivityMigrationDataUseCase implements GeneratePageActivityMigrationData {
    private static final Logger log = LoggerFactory.getLogger(GeneratePageActivityMigrationDataUseCase.class);

    private final GeneratePageActivity generatePageActivity;
    private final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor;
    private final SpaceManager spaceManager;
    private final PageManager pageManager;

    public GeneratePageActivityMigrationDataUseCase(GeneratePageActivity generatePageActivity,
                                                    WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor,
                                                    @ComponentImport SpaceManager spaceManager,
                                                    @ComponentImport PageManager pageManager) {
        this.generatePageActivity = generatePageActivity;
        this.workflowsActivityRecordAccessor = workflowsActivityRecordAccessor;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    /**
     * Builds each kept page's list with generateActivity.
     */
    @Override
    public Map<AbstractPage, List<Activity>> generatePageActivitiesForSpace(List<String> spaceKeys) {
        return generate(spaceKeys, generatePageActivity::generateActivity);
    }

    /**
     * Same walk, but each list comes from generateCurrentActivity.
     */
    @Override
    public Map<AbstractPage, List<Activity>> generatePageCurrentActivityForSpace(List<String> spaceKeys) {
        return generate(spaceKeys, generatePageActivity::generateCurrentActivity);
    }

    /**
     * Unknown space keys are skipped, as are ids that no longer resolve to a current page or blog
     * post.
     */
    private Map<AbstractPage, List<Activity>> generate(List<String> spaceKeys, Function<AbstractPage, List<Activity>> generator) {
        // A LinkedHashMap keeps the result ordered by the given space keys and then by the order
        // the accessor returns the records.
        Map<AbstractPage, List<Activity>> pageActivities = new LinkedHashMap<>();
        for (String spaceKey : spaceKeys) {
            // A null key counts as unknown without asking the SpaceManager; either way the space
            // is logged and skipped.
            Space space = spaceKey == null ? null : spaceManager.getSpace(spaceKey);
            if (space == null) {
                log.warn("No space with key {}, no activity generated for it", spaceKey);
                continue;
            }
            // Records are read by the space's numeric id, not by its key.
            for (PageActivityRecord record : workflowsActivityRecordAccessor.findAllWorkflowActivityBySpace(space.getId())) {
                AbstractPage page = pageManager.getAbstractPage(record.getPageId());
                // Records that point at a removed page or at a historical version are dropped, so
                // only current content reaches the generator.
                if (page == null || !page.isLatestVersion()) {
                    continue;
                }
                // The generator runs once per record, so a page reached through several records is
                // generated that many times.
                List<Activity> activities = generator.apply(page);
                // Empty lists are not stored, so every value in the result holds at least one
                // activity.
                if (!activities.isEmpty()) {
                    pageActivities.put(page, activities);
                }
            }
        }
        return pageActivities;
    }
}
