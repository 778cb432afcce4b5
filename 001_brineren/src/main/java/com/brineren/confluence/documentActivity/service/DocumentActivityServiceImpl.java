/*
 * Stores, reads, moves and deletes the activity history of pages. Stored workflow records are
 * combined with page edits and comments obtained through the content entity manager. Reads ask a
 * list of providers, merge their results, point each activity's target at the matching page
 * version, sort in the requested order and cut the list at the query limit without splitting a
 * group of equal timestamps. Writes map an Activity into one record plus detail records, and
 * event-origin creates and deletes run in a new read-write host transaction. One ActorUtils built
 * in the constructor is shared by the mapper and all providers.
 */
package com.brineren.confluence.documentActivity.service;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.ao.ActivityDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityDetailsDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityUpdateCriteria;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityDetailsRecordAccessor;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.ao.mapper.ActivityRecordMapper;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResultMetadata;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.provider.ActivityProvider;
import com.brineren.confluence.documentActivity.service.provider.ComalaActivityProvider;
import com.brineren.confluence.documentActivity.service.provider.PageCommentsActivityProvider;
import com.brineren.confluence.documentActivity.service.provider.PageEditsActivityProvider;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The Document Activity Service.
 */
@Component
public class DocumentActivityServiceImpl implements DocumentActivityService {

    private static final Logger log = LoggerFactory.getLogger(DocumentActivityServiceImpl.class);

    private final ActivityRecordAccessor activityRecordAccessor;

    private final ActivityDetailsRecordAccessor activityDetailsRecordAccessor;

    private final ActivityRecordMapper activityRecordMapper;

    private final TransactionalHostContextAccessor transactionalHostContextAccessor;

    private final List<ActivityProvider> allActivityProviders;

    /**
     * Same instance as the last element of allActivityProviders; public reads use only this
     * provider.
     */
    private final ActivityProvider workflowsProvider;

    private final DarkFeatureManager darkFeatureManager;

    private final PageManager pageManager;

    private final ActorUtils actorUtils;

    public DocumentActivityServiceImpl(ActivityRecordAccessor activityRecordAccessor,
                                       ActivityDetailsRecordAccessor activityDetailsRecordAccessor,
                                       @ComponentImport UserAccessor userAccessor,
                                       @ComponentImport TransactionalHostContextAccessor transactionalHostContextAccessor,
                                       @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
                                       WorkflowUserAccessor wUserAccessor,
                                       @ComponentImport DarkFeatureManager darkFeatureManager,
                                       @ComponentImport PageManager pageManager) {
        this.activityRecordAccessor = activityRecordAccessor;
        this.activityDetailsRecordAccessor = activityDetailsRecordAccessor;
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
        this.darkFeatureManager = darkFeatureManager;
        this.pageManager = pageManager;
        this.actorUtils = new ActorUtils(userAccessor, wUserAccessor);
        this.activityRecordMapper = new ActivityRecordMapper(actorUtils);
        this.workflowsProvider = new ComalaActivityProvider(activityRecordAccessor, actorUtils);
        this.allActivityProviders = Arrays.asList(
                new PageEditsActivityProvider(contentEntityManager, actorUtils),
                new PageCommentsActivityProvider(contentEntityManager, actorUtils),
                workflowsProvider);
    }

    @Override
    public void create(Activity activity, ActivityRecordOrigin origin) {
        // Event origins are saved in a REQUIRES_NEW read-write transaction, apart from any
        // transaction the caller holds. Upgrade origins are saved in the caller's context. Any
        // other origin, including null, saves nothing and raises no error.
        if (ActivityRecordOrigin.ORIGIN_EVENT.equals(origin)) {
            transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
                    TransactionalHostContextAccessor.Permission.READ_WRITE, () -> {
                        save(activity, origin);
                        return null;
                    });
        } else if (ActivityRecordOrigin.ORIGIN_UPGRADE.equals(origin)) {
            save(activity, origin);
        }
    }


    @Override
    public void create(Activity activity) {
        this.create(activity, ActivityRecordOrigin.ORIGIN_EVENT);
    }

    @Override
    public DocumentActivityResult get(InternalDocumentActivityQuery query) {
        return this.get(query, true);
    }

    private DocumentActivityResult get(InternalDocumentActivityQuery query, boolean isInternalQuery) {
        if (query == null || query.getFilters() == null) {
            throw new IllegalArgumentException("Invalid query data received. Empty query or empty filters received");
        }

        // Internal reads query all three providers; public reads query only the workflow provider.
        List<ActivityProvider> providers = isInternalQuery ? allActivityProviders : Collections.singletonList(workflowsProvider);
        List<Activity> activities = new ArrayList<>();
        for (ActivityProvider activityProvider : providers) {
            // The comments provider is skipped unless the SHOW_PAGE_AND_INLINE_COMMENTS dark
            // feature is enabled for all users, and an absent value counts as disabled. The flag
            // is re-read for each provider.
            if (!darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.SHOW_PAGE_AND_INLINE_COMMENTS).orElse(false)
                    && activityProvider instanceof PageCommentsActivityProvider) {
                continue;
            }
            activities.addAll(activityProvider.get(query));
        }
        // Target ids are rewritten before sorting, mutating the activities the providers returned.
        activities.forEach(this::replaceActivityTargetVersion);
        // Uses Activity's natural ordering. Only SortingOrder.asc sorts ascending; any other
        // order, including null, sorts in reverse.
        Comparator<Activity> sortingComparator = SortingOrder.asc == query.getOrder() ? Comparator.naturalOrder() : Comparator.reverseOrder();
        activities.sort(sortingComparator);

        // subList returns a view over the sorted list, so truncatedActivities stays backed by
        // activities.
        List<Activity> truncatedActivities = activities.subList(0, getLimitCheckingUniqueLatestActivity(activities, query));

        boolean hasMoreResults = false;
        Long nextActivityTimestamp = null;
        // When the limit cut anything off, the moment of the first activity left out is reported
        // as nextActivityTimestamp.
        if (truncatedActivities.size() < activities.size()) {
            hasMoreResults = true;
            nextActivityTimestamp = activities.get(truncatedActivities.size()).getMoment();
        }

        return DocumentActivityResult.builder()
                .activities(truncatedActivities)
                .metadata(DocumentActivityResultMetadata.builder()
                        .hasMoreResults(hasMoreResults)
                        .resultSize(truncatedActivities.size())
                        .nextActivityTimestamp(nextActivityTimestamp)
                        .build()
                ).build();
    }

    @Override
    public DocumentActivityResult getPublicActivity(InternalDocumentActivityQuery query) {
        return this.get(query, false);
    }

    /**
     * Returns the end index for the result: the query limit, extended past it while the following
     * activities share the moment of the last activity inside the limit.
     */
    private int getLimitCheckingUniqueLatestActivity(List<Activity> activities, InternalDocumentActivityQuery query) {
        // A limit of zero returns nothing; if any activity was found, the result then reports more
        // results with the first activity's moment.
        if (query.getLimit() == 0) {
            return 0;
        }
        // With fewer activities than the limit, all are returned. With exactly as many, this falls
        // through and the loop stops at once because no element follows.
        if (activities.size() < query.getLimit()) {
            return activities.size();
        }
        int marker = query.getLimit() - 1;
        long limitTimestamp = activities.get(marker).getMoment();

        // Trace with limit 3 and moments [10, 9, 9, 9, 8]: marker starts at 2 with limitTimestamp
        // 9, moves to 3, which also holds 9, then to 4, which holds 8. Index 4 is returned, so
        // four activities are kept and 8 becomes nextActivityTimestamp.
        do {
            marker++;
        } while (activities.size() > marker && limitTimestamp == activities.get(marker).getMoment());

        return marker;
    }

    @Override
    public void delete(Long contentId) {
        // The whole delete runs in its own REQUIRES_NEW read-write transaction, so the search and
        // both deletes commit or fail together, apart from the caller's transaction.
        transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
                TransactionalHostContextAccessor.Permission.READ_WRITE, () -> {
                    ActivityDeleteCriteria eventDeleteCriteria;
                    ActivitySearchCriteria activitySearchCriteria = ActivitySearchCriteria
                            .builder()
                            .contentId(contentId)
                            .build();
                    List<BaseActivityRecord> activityRecords = activityRecordAccessor.search(activitySearchCriteria);
                    // Details are deleted before the records because each detail refers to its
                    // parent activity record, so no detail is left pointing at a removed record.
                    for (BaseActivityRecord activityRecord : activityRecords) {
                        if (activityRecord.getActivityDetails() != null) {
                            List<ActivityDetailsRecordEntity> activityDetails = Arrays.asList(activityRecord.getActivityDetails());
                            if (!activityDetails.isEmpty()) {
                                ActivityDetailsDeleteCriteria activityDetailsDeleteCriteria = new ActivityDetailsDeleteCriteria();
                                // The activity id is taken from the first detail's parent record,
                                // and details are deleted by that id. Records with a null or empty
                                // details array are skipped.
                                activityDetailsDeleteCriteria.setActivityId(activityDetails.get(0).getActivity().getId());
                                activityDetailsRecordAccessor.delete(activityDetailsDeleteCriteria);
                            }
                        }
                    }
                    eventDeleteCriteria = new ActivityDeleteCriteria();
                    eventDeleteCriteria.setContentId(contentId);
                    // Deletes the records by content id in a single criteria-based call after the
                    // detail loop.
                    activityRecordAccessor.delete(eventDeleteCriteria);
                    return null;
                });
    }

    @Override
    public List<BaseActivityRecord> getById(AbstractPage page) {
        // Searches by the page's content id; unlike delete, no transaction is opened here.
        ActivitySearchCriteria activitySearchCriteria = ActivitySearchCriteria
                .builder()
                .contentId(page.getId())
                .build();
        return activityRecordAccessor.search(activitySearchCriteria);
    }

    @Override
    public void update(Long contentId, Long targetSpaceId) {
        // Passes the content id and target space id to the accessor as one update criteria,
        // without opening a transaction of its own.
        ActivityUpdateCriteria update = new ActivityUpdateCriteria(contentId, targetSpaceId);
        activityRecordAccessor.update(update);
    }


    private void replaceActivityTargetVersion(Activity activity) {
        // Resolves the page the activity targets, then the version matching the activity's target
        // version, and replaces the target id with that version's content id. If either lookup
        // returns null, the target is left unchanged.
        AbstractPage content = pageManager.getAbstractPage((activity.getTarget().getTargetId()));
        if (content != null) {
            ContentEntityObject contentOtherVersion = pageManager.getOtherVersion(content, activity.getTarget().getTargetVersion());
            if (contentOtherVersion != null)
                activity.getTarget().setTargetId(contentOtherVersion.getId());
        }
    }

    private void save(Activity activity, ActivityRecordOrigin activityRecordOrigin) {
        BaseActivityRecord activityRecord = null;
        try {
            // An IOException from mapping is logged and rethrown as IllegalStateException, so
            // nothing is written for that activity.
            activityRecord = activityRecordMapper.activityToRecord(activity, activityRecordOrigin);
        } catch (IOException e) {
            log.error("Error mapping the activity.", e);
            throw new IllegalStateException("Error mapping the activity.", e);
        }
        // The record is created first because the detail records are built from the returned
        // entity, which links each detail to it.
        ActivityRecordEntity activityRecordEntity = activityRecordAccessor.create(activityRecord);
        List<BaseActivityDetailsRecord> activityDetailsRecords = activityRecordMapper.activityToDetailRecord(activity,
                activityRecordEntity);
        for (BaseActivityDetailsRecord activityDetailsRecord : activityDetailsRecords) {
            activityDetailsRecordAccessor.create(activityDetailsRecord);
        }
    }
}
