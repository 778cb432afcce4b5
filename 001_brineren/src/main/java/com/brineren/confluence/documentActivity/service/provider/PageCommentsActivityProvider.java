/*
 * Supplies comment activity to the base class's scope walk and filtering. It is called once per
 * scoped page with that page's latest version and builds activities in the order page.getComments
 * returns them.
 */
package com.brineren.confluence.documentActivity.service.provider;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments on a page: one COMMENT activity per comment, by its author at its time, with the
 * comment's text as its detail. The target is the page's current version.
 */
public class PageCommentsActivityProvider extends ContentActivityProvider {

    public PageCommentsActivityProvider(ContentEntityManager contentEntityManager, ActorUtils actorUtils) {
        super(contentEntityManager, actorUtils);
    }

    @Override
    protected List<Activity> getPageActivities(AbstractPage page) {
        List<Activity> activities = new ArrayList<>();
        for (Comment comment : page.getComments()) {
            ActionDetails details = new ActionDetails();
            details.addDetail(ActionDetailType.PAGE_COMMENT, comment.getBodyAsString());
            // The subtype is null, so a COMMENT type filter that lists subtypes rejects every
            // comment. A comment without a creator still gets an actor, built from a null name.
            Action action = new Action(new ActionType(ActionType.Type.COMMENT, null),
                    actorUtils.buildActor(comment.getCreator() == null ? null : comment.getCreator().getName()), details);
            // The target is built from the page, not the comment, so every comment of a page
            // shares one target. The moment is the comment's creation time in epoch milliseconds.
            activities.add(new Activity(GenericEventActivityMapper.buildTarget(page), comment.getCreationDate().getTime(), action));
        }
        return activities;
    }
}
