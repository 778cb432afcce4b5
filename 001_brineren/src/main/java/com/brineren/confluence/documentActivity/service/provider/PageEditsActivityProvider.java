/*
 * Supplies edit activity to the base class. For each scoped page's latest version it walks the
 * version numbers from 1 up to the current one and looks up each stored version. A page at version
 * 5 therefore yields at most five activities, one per version still found.
 */
package com.brineren.confluence.documentActivity.service.provider;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The edits of a page: one activity per version still stored, "pageCreated" for the first version
 * and "pageUpdated" for the later ones, by the user who saved that version and at that time.
 */
public class PageEditsActivityProvider extends ContentActivityProvider {

    public PageEditsActivityProvider(ContentEntityManager contentEntityManager, ActorUtils actorUtils) {
        super(contentEntityManager, actorUtils);
    }

    @Override
    protected List<Activity> getPageActivities(AbstractPage page) {
        List<Activity> activities = new ArrayList<>();
        // Version numbers start at 1 and include the current version itself.
        for (int version = 1; version <= page.getVersion(); version++) {
            ContentEntityObject content = contentEntityManager.getOtherVersion(page, version);
            // Versions that cannot be found are skipped, leaving a gap in the history rather than
            // failing.
            if (content == null) {
                continue;
            }
            // Only version 1 counts as the creation; if it is no longer stored, no pageCreated
            // activity appears.
            boolean created = version == 1;
            // A later version's last modification date and last modifier describe who saved that
            // version and when. The first version uses its creation date and creator instead.
            Date date = created ? content.getCreationDate() : content.getLastModificationDate();
            ConfluenceUser user = created ? content.getCreator() : content.getLastModifier();
            Action action = new Action(new ActionType(ActionType.Type.PAGE,
                    created ? ActionType.Subtype.PAGE_CREATED : ActionType.Subtype.PAGE_UPDATED),
                    actorUtils.buildActor(user == null ? null : user.getName()), new ActionDetails());
            // The target is that version's own content, unlike comments, which target the page. A
            // missing date becomes 0, so that activity is dropped by any positive fromDate.
            activities.add(new Activity(GenericEventActivityMapper.buildTarget(content), date == null ? 0 : date.getTime(), action));
        }
        return activities;
    }
}
