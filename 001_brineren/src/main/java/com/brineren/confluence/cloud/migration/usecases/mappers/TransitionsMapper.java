package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a document-activity record of the transition of a page into one of its states.
 */
public class TransitionsMapper extends ContentMapper {

    private final ActorUtils actorUtils;

    public TransitionsMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);
        this.actorUtils = actorUtils;
    }

    public Activity buildTransitionActivity(PageState pageState) {
        // The moment is the date the state was set, so the state's date must be set.
        long moment = pageState.getDate().getTime();
        Target target = mapContent(pageState);
        Actor actor = actorUtils.buildActor(pageState.getPerformer(), true);
        Action action = new Action(new ActionType(ActionType.Type.STATE, ActionType.Subtype.STATE_TRANSITION), actor,
                mapActionDetails(pageState));

        return new Activity(target, moment, action);
    }

    /**
     * The target is the page at the version the state was set on: the page's own id with that
     * version number, also when the version is no longer stored.
     */
    private Target mapContent(PageState pageState) {
        AbstractPage content = buildContent(pageState.getPage(), pageState.getVersion());
        return GenericEventActivityMapper.buildTarget(content);
    }

    /**
     * The state's name and whether it is published; its comment and colour only when they have
     * text.
     */
    private ActionDetails mapActionDetails(PageState pageState) {
        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addDetail(ActionDetailType.STATE_NAME, pageState.getName());
        actionDetails.addDetail(ActionDetailType.IS_PUBLISHED, String.valueOf(pageState.isPublished()));
        if (!StringUtils.isEmpty(pageState.getComment())) {
            actionDetails.addDetail(ActionDetailType.STATE_COMMENT, pageState.getComment());
        }
        if (!StringUtils.isEmpty(pageState.getColour())) {
            actionDetails.addDetail(ActionDetailType.STATE_COLOUR, pageState.getColour());
        }
        return actionDetails;
    }
}
