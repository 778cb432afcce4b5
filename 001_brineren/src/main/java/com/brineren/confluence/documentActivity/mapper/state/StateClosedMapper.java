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
import com.brineren.confluence.states.event.blogpost.BlogPostStateClosedEvent;
import com.brineren.confluence.states.event.page.PageStateClosedEvent;
import com.brineren.confluence.states.model.PageState;

/**
 * Maps {@link PageStateClosedEvent} and {@link BlogPostStateClosedEvent} to {@link Activity}
 */
public class StateClosedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    /**
     * Constructor.
     *
     * @param actorUtils Instance of {@link ActorUtils}
     */
    public StateClosedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Creates an {@link Activity} structure containing the information relating to the supplied event.
     *
     * @param confluenceEvent Instance of {@link com.atlassian.confluence.event.events.ConfluenceEvent}
     * @return An {@link Activity} containing the information relating to the supplied event.
     */
    @Override
    public Activity map(ConfluenceEvent confluenceEvent) {
        if (confluenceEvent instanceof PageStateClosedEvent) {
            PageStateClosedEvent pageStateClosedEvent = (PageStateClosedEvent) confluenceEvent;

            // Page and blog post events carry the same data, so both branches go through one
            // builder.
            return buildStateCloseActivity(pageStateClosedEvent.getPage(),
                    pageStateClosedEvent.getState(),
                    pageStateClosedEvent.getPreviousEvent()
            );
        }
        if (confluenceEvent instanceof BlogPostStateClosedEvent) {
            BlogPostStateClosedEvent blogPostStateClosedEvent = (BlogPostStateClosedEvent) confluenceEvent;

            return buildStateCloseActivity(blogPostStateClosedEvent.getBlogPost(),
                    blogPostStateClosedEvent.getState(),
                    blogPostStateClosedEvent.getPreviousEvent()
            );
        }

        // Any other event type yields null, so callers must skip null results.
        return null;
    }

    /**
     * A closed activity describes the state being left. Its details come from previousState, while
     * the actor and timestamp come from pageState, the state that replaced it.
     */
    protected Activity buildStateCloseActivity(AbstractPage abstractPage, PageState pageState, PageState previousState) {
        Actor actor = actorUtils.buildActor(pageState.getPerformer());
        ActionDetails actionDetails = new ActionDetails();

        // This call comes before the null check below, so buildStateActionDetails receives null
        // when there is no previous state.
        actionDetails.addAll(buildStateActionDetails(previousState));

        if (previousState != null) {
            // Milliseconds spent in the previous state, stored as a string. A previous date of
            // 1,000 and a current date of 61,000 give "60000". If the previous date is later than
            // the current one, the value is negative.
            actionDetails.addDetail(ActionDetailType.STATE_TIME_LAPSED, String.valueOf(pageState.getDate().getTime() - previousState.getDate().getTime()));
        }

        Action action = new Action(
                new ActionType(
                        ActionType.Type.STATE,
                        ActionType.Subtype.STATE_CLOSED
                ),
                actor,
                actionDetails
        );

        return new Activity(
                buildTarget(abstractPage),
                pageState.getDate().getTime(),
                action
        );
    }
}
