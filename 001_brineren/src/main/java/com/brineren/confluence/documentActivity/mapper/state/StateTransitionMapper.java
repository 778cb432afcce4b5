/*
 * Maps a normal state transition on a page or blog post to an Activity of type STATE, subtype
 * STATE_TRANSITION. map sends the page or blog-post transition event into
 * buildStateTransitionActivity. StatesMapper calls that method directly when a state has a
 * predecessor and no change reason, and calls buildInitialStateSetActivity when there is no
 * previous state. The details built here match those of StateOverrideMapper, differing only in the
 * subtype.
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
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.model.PageState;

/**
 * Maps {@link PageStateTransitionEvent} and {@link BlogPostStateTransitionEvent} to {@link Activity}
 */
public class StateTransitionMapper extends GenericEventActivityMapper implements EventActivityMapper {

    /**
     * Constructor.
     *
     * @param actorUtils Instance of {@link ActorUtils}
     */
    public StateTransitionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Creates an {@link Activity} structure containing the information relating to the supplied event.
     *
     * @param confluenceEvent Instance of {@link ConfluenceEvent}
     * @return An {@link Activity} containing the information relating to the supplied event.
     */
    @Override
    public Activity map(ConfluenceEvent confluenceEvent) {
        // The page and blog-post events are separate types with separate content getters, so two
        // branches feed one builder.
        if (confluenceEvent instanceof PageStateTransitionEvent) {
            PageStateTransitionEvent pageStateTransitionEvent = (PageStateTransitionEvent) confluenceEvent;

            return buildStateTransitionActivity(
                    pageStateTransitionEvent.getPage(),
                    pageStateTransitionEvent.getState(),
                    pageStateTransitionEvent.getPreviousEvent()
            );
        }
        if (confluenceEvent instanceof BlogPostStateTransitionEvent) {
            BlogPostStateTransitionEvent blogPostStateTransitionEvent = (BlogPostStateTransitionEvent) confluenceEvent;

            return buildStateTransitionActivity(
                    blogPostStateTransitionEvent.getBlogPost(),
                    blogPostStateTransitionEvent.getState(),
                    blogPostStateTransitionEvent.getPreviousEvent()
            );
        }

        // Any other event yields null.
        return null;
    }

    /**
     * For a first state there is nothing to transition from. Passing null omits STATE_SOURCE while
     * keeping every other detail.
     */
    protected Activity buildInitialStateSetActivity(AbstractPage page, PageState pageState) {
        return buildStateTransitionActivity(page, pageState, null);
    }

    /**
     * previousState may be null, and only STATE_SOURCE depends on it.
     */
    protected Activity buildStateTransitionActivity(AbstractPage abstractPage, PageState pageState, PageState previousState) {

        // The actor is the performer recorded on the new state.
        Actor actor = actorUtils.buildActor(pageState.getPerformer());
        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addAll(buildStateActionDetails(pageState));

        // Both a null and a zero-length comment are skipped, so STATE_COMMENT appears only when
        // the comment has at least one character.
        if (pageState.getComment() != null && pageState.getComment().length() > 0) {
            actionDetails.addDetail(ActionDetailType.STATE_COMMENT, pageState.getComment());
        }

        if (previousState != null) {
            actionDetails.addDetail(ActionDetailType.STATE_SOURCE, previousState.getName());
        }

        Action action = new Action(
                new ActionType(
                        ActionType.Type.STATE,
                        ActionType.Subtype.STATE_TRANSITION
                ),
                actor,
                actionDetails
        );

        // The timestamp is the new state's date as epoch milliseconds. For example, a getDate()
        // whose getTime() is 5000 gives an activity time of 5000.
        return new Activity(
                buildTarget(abstractPage),
                pageState.getDate().getTime(),
                action
        );
    }
}
