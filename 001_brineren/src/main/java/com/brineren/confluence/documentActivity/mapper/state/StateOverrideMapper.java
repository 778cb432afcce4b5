/*
 * Maps an admin override of a page or blog-post state to an Activity of type STATE, subtype
 * STATE_OVERRIDE. map picks the page or blog-post override event and passes the content, new state
 * and previous state to buildActivity. StatesMapper also calls buildActivity directly when the
 * change reason is ADMIN_OVERRIDE. The details build up in a fixed order: the new state's details,
 * then an optional comment, then the name of the state that was overridden.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionOverrideEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionOverrideEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowUserException;

/**
 * Maps {@link PageStateTransitionOverrideEvent} and {@link BlogPostStateTransitionOverrideEvent} to {@link Activity}
 */
public class StateOverrideMapper extends GenericEventActivityMapper implements EventActivityMapper {

    /**
     * Constructor.
     *
     * @param actorUtils Instance of {@link ActorUtils}
     */
    public StateOverrideMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Creates an {@link Activity} structure containing the information relating to the supplied event.
     *
     * @param confluenceEvent Instance of {@link ConfluenceEvent}
     * @return An {@link Activity} containing the information relating to the supplied event.
     */
    @Override
    public Activity map(ConfluenceEvent confluenceEvent) throws WorkflowUserException {

        // Each event kind is checked separately because the page and blog-post events expose their
        // content through different getters.
        if (confluenceEvent instanceof PageStateTransitionOverrideEvent) {
            PageStateTransitionOverrideEvent pageStateTransitionOverrideEvent = (PageStateTransitionOverrideEvent) confluenceEvent;

            return buildActivity(
                    pageStateTransitionOverrideEvent.getPage(),
                    pageStateTransitionOverrideEvent.getState(),
                    pageStateTransitionOverrideEvent.getPreviousEvent()
            );
        }
        if (confluenceEvent instanceof BlogPostStateTransitionOverrideEvent) {
            BlogPostStateTransitionOverrideEvent blogPostStateTransitionOverrideEvent = (BlogPostStateTransitionOverrideEvent) confluenceEvent;

            return buildActivity(
                    blogPostStateTransitionOverrideEvent.getBlogPost(),
                    blogPostStateTransitionOverrideEvent.getState(),
                    blogPostStateTransitionOverrideEvent.getPreviousEvent()
            );
        }

        // Unrecognised events yield null.
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState pageState, PageState previousState) throws WorkflowUserException {

        // The performer recorded on the new state is the actor, so the override is attributed to
        // that performer.
        Actor actor = actorUtils.buildActor(pageState.getPerformer());
        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addAll(buildStateActionDetails(pageState));

        // The comment is attached only when it is non-null and has at least one character. An
        // empty comment adds no STATE_COMMENT entry.
        if (pageState.getComment() != null && pageState.getComment().length() > 0) {
            actionDetails.addDetail(ActionDetailType.STATE_COMMENT, pageState.getComment());
        }

        if (previousState != null) {
            // previousState is optional, and when it is null the override carries no STATE_SOURCE.
            actionDetails.addDetail(ActionDetailType.STATE_SOURCE, previousState.getName());
        }

        Action action = new Action(
                new ActionType(
                        ActionType.Type.STATE,
                        ActionType.Subtype.STATE_OVERRIDE
                ),
                actor,
                actionDetails
        );

        // The activity time is the new state's date in epoch milliseconds, so getDate() must be
        // non-null.
        return new Activity(
                buildTarget(abstractPage),
                pageState.getDate().getTime(),
                action
        );
    }
}
