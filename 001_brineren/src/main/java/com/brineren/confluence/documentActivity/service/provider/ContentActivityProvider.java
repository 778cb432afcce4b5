/*
 * Collects activity read straight from pages. It walks each page id in the query scope and asks
 * the subclass for the activities of that page's latest version. It keeps only those that pass the
 * query's filters and its cursor. Subclasses only build raw activities; the scope walk and all
 * filtering live here. Space keys in the scope are ignored, so a scope of spaces only yields
 * nothing.
 */
package com.brineren.confluence.documentActivity.service.provider;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the providers that read activity from the pages themselves (their versions and
 * comments) rather than from the activity records. Such activity has no state and no participant,
 * so a query filtering on state names or participants gets none of it; the other filters are
 * applied as the record search applies them. Only pages named in the scope are read.
 */
public abstract class ContentActivityProvider implements ActivityProvider {

    /**
     * Protected so subclasses can load page versions and build actors with the same instances.
     */
    protected final ContentEntityManager contentEntityManager;
    protected final ActorUtils actorUtils;

    protected ContentActivityProvider(ContentEntityManager contentEntityManager, ActorUtils actorUtils) {
        this.contentEntityManager = contentEntityManager;
        this.actorUtils = actorUtils;
    }

    /**
     * The activities of one current page or blog post.
     */
    protected abstract List<Activity> getPageActivities(AbstractPage page);

    @Override
    public List<Activity> get(InternalDocumentActivityQuery query) {
        List<Activity> activities = new ArrayList<>();
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        // A null filter, a null scope, or a scope without page ids gives an empty list, not an
        // error.
        if (filters == null || filters.getScope() == null || filters.getScope().getPageIds() == null) {
            return activities;
        }
        for (Long pageId : filters.getScope().getPageIds()) {
            // Null ids are skipped without a lookup. The instanceof check below also drops ids
            // that resolve to nothing or to content that is not a page or blog post.
            ContentEntityObject content = pageId == null ? null : contentEntityManager.getById(pageId);
            if (!(content instanceof AbstractPage)) {
                continue;
            }
            // The latest version is used, so an id of an older version still reports the whole
            // page's history. Duplicate ids in the scope yield duplicate activities.
            for (Activity activity : getPageActivities(((AbstractPage) content).getLatestVersion())) {
                if (matches(activity, query)) {
                    activities.add(activity);
                }
            }
        }
        return activities;
    }

    private boolean matches(Activity activity, InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        // This provider's activities never carry a state or participant, so either filter rejects
        // every one of them.
        if (isSet(filters.getStateNames()) || isSet(filters.getParticipants())) {
            return false;
        }
        long moment = activity.getMoment();
        // Both bounds are inclusive: with fromDate 1000 and toDate 2000, moments 1000 and 2000 are
        // kept and 999 is dropped.
        if ((filters.getFromDate() != null && moment < filters.getFromDate()) || (filters.getToDate() != null && moment > filters.getToDate())) {
            return false;
        }
        // The cursor keeps activities at or past it in the query's order. Descending with cursor
        // 5000 keeps 5000 and drops 5001. Any order other than desc, null included, is treated as
        // ascending.
        if (query.getNextActivityTimestamp() != null) {
            boolean descending = SortingOrder.desc.equals(query.getOrder());
            if (descending ? moment > query.getNextActivityTimestamp() : moment < query.getNextActivityTimestamp()) {
                return false;
            }
        }
        if (isSet(filters.getActors())) {
            List<Actor> actors = activity.getAction().getActors();
            // Matches on actor id; an activity with no actors is dropped whenever an actor filter
            // is set.
            if (actors == null || actors.stream().noneMatch(actor -> filters.getActors().contains(actor.getId()))) {
                return false;
            }
        }
        // Type filters are alternatives: one matching entry is enough.
        return !isSet(filters.getTypes()) || filters.getTypes().stream().anyMatch(type -> matches(activity, type));
    }

    /**
     * The type must be the activity's; listed subtypes must include the activity's subtype.
     */
    private static boolean matches(Activity activity, DocumentActivityActionTypesFilter type) {
        // Compares the activity's type value with the filter's type string, so a filter with a
        // null type never matches.
        String activityType = activity.getAction().getActionType().getType().getValue();
        if (!activityType.equals(type.getType())) {
            return false;
        }
        if (!isSet(type.getSubtypes())) {
            return true;
        }
        // When subtypes are listed, an activity without a subtype fails. For example, a COMMENT
        // activity fails any type filter that names subtypes.
        return activity.getAction().getActionType().getSubtype() != null
                && type.getSubtypes().contains(activity.getAction().getActionType().getSubtype().getValue());
    }

    private static boolean isSet(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
