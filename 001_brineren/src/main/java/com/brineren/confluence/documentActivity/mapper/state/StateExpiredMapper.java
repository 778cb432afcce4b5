/*
 * Builds an Activity of type STATE, subtype STATE_EXPIRED, when a state-expire event arrives. map
 * filters for that event and passes its page, state and timestamp to buildActivity. The actor is
 * the workflow actor from ActorUtils, and the activity time comes from the event rather than from
 * the state.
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
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.model.PageState;

import java.util.Date;

/**
 * Maps {@link StateExpireEvent} to {@link Activity}
 */
public class StateExpiredMapper extends GenericEventActivityMapper implements EventActivityMapper {

    /**
     * Constructor.
     *
     * @param actorUtils Instance of {@link ActorUtils}
     */
    public StateExpiredMapper(ActorUtils actorUtils) {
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
        if (confluenceEvent instanceof StateExpireEvent) {
            StateExpireEvent event = (StateExpireEvent) confluenceEvent;

            return buildActivity(
                    event.getAbstractPage(),
                    event.getState(),
                    event.getTimestamp()
            );
        }

        // Any other event type maps to null.
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState pageState, long timeStamp) {
        Actor actor = actorUtils.buildWorkflowActor();
        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addAll(buildStateActionDetails(pageState));

        // The state's expiration date is reported under NEW_EXPIRY_DATE, the same key
        // StateDueDateMapper uses. A state without an expiration date gets no such detail.
        Date expiredDate = pageState.getExpirationDate();
        if (expiredDate != null) {
            // The date is stored as epoch milliseconds in text: a getTime() of 5000 becomes
            // "5000".
            actionDetails.addDetail(ActionDetailType.NEW_EXPIRY_DATE, String.valueOf(expiredDate.getTime()));
        }

        Action action = new Action(
                new ActionType(
                        ActionType.Type.STATE,
                        ActionType.Subtype.STATE_EXPIRED
                ),
                actor,
                actionDetails
        );

        // Unlike the other state mappers here, the time is the supplied timeStamp, not
        // pageState.getDate().
        return new Activity(
                buildTarget(abstractPage),
                timeStamp,
                action
        );
    }
}
