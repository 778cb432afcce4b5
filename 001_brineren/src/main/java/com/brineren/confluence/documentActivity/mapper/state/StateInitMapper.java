/*
 * Maps the initialisation of a state on a page or blog post to an Activity of type STATE, subtype
 * STATE_INIT. map recognises the page and blog-post variants of the init event and feeds each into
 * the same buildActivity with the content, new state and previous state. StatesMapper calls
 * buildActivity directly when a state's change reason is SPACE_INITIALISE. Both the actor and the
 * time come from the new state.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.event.blogpost.BlogPostStateInitEvent;
import com.brineren.confluence.states.event.page.PageStateInitEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowUserException;

/**
 * Maps {@link PageStateInitEvent} and {@link BlogPostStateInitEvent} to {@link Activity}
 */
public class StateInitMapper extends GenericEventActivityMapper implements EventActivityMapper {

    /**
     * Constructor.
     *
     * @param actorUtils Instance of {@link ActorUtils}
     */
    public StateInitMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Creates an {@link Activity} structure containing the information relating to the supplied event.
     *
     * @param confluenceEvent Instance of {@link com.atlassian.confluence.event.events.ConfluenceEvent}
     * @return An {@link Activity} containing the information relating to the supplied event.
     */
    @Override
    public Activity map(ConfluenceEvent confluenceEvent) throws WorkflowUserException {

        // Page and blog-post events have different getters for their content, so each needs its
        // own branch before they share buildActivity.
        if (confluenceEvent instanceof PageStateInitEvent) {
            PageStateInitEvent pageStateInitEvent = (PageStateInitEvent) confluenceEvent;

            return buildActivity(
                    pageStateInitEvent.getPage(),
                    pageStateInitEvent.getState(),
                    pageStateInitEvent.getPreviousEvent()
            );
        }
        if (confluenceEvent instanceof BlogPostStateInitEvent) {
            BlogPostStateInitEvent blogPostStateInitEvent = (BlogPostStateInitEvent) confluenceEvent;

            return buildActivity(
                    blogPostStateInitEvent.getBlogPost(),
                    blogPostStateInitEvent.getState(),
                    blogPostStateInitEvent.getPreviousEvent()
            );
        }

        // Events of any other type yield null.
        return null;
    }

    /**
     * pageState must be non-null, since its performer and date are read. previousState may be
     * null.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState pageState, PageState previousState) throws WorkflowUserException {
        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addAll(buildStateActionDetails(pageState));

        if (previousState != null) {
            // Only the previous state's name is kept, as STATE_SOURCE. With no previous state, the
            // activity lists only the new state's details. Unlike transitions and overrides, no
            // STATE_COMMENT is added here even if the state has a comment.
            actionDetails.addDetail(ActionDetailType.STATE_SOURCE, previousState.getName());
        }

        Action action = new Action(
                new ActionType(
                        ActionType.Type.STATE,
                        ActionType.Subtype.STATE_INIT
                ),
                actorUtils.buildActor(pageState.getPerformer()),
                actionDetails
        );

        // The activity time is the new state's date in epoch milliseconds.
        return new Activity(
                buildTarget(abstractPage),
                pageState.getDate().getTime(),
                action
        );
    }
}
