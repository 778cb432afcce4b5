/*
 * Turns a completed read-acknowledgement event into an Activity whose action is a
 * READ_CONFIRMATION of subtype READACK_COMPLETED. The event path runs through map, which filters
 * by event type, into buildActivity. ReadAcksMapper skips map and calls buildActivity directly
 * with a page and timestamp it took from a read-ack model. The actor comes from the workflow actor
 * of the shared ActorUtils, not from a user on the event.
 */
package com.brineren.confluence.documentActivity.mapper.readack;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;

/**
 * Maps {@link ReadAckCompletedEventImpl} to {@link Activity}
 */
public class ReadAckCompletedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    /**
     * Constructor.
     *
     * @param actorUtils Instance of {@link ActorUtils}
     */
    public ReadAckCompletedMapper(ActorUtils actorUtils) {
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
        if (confluenceEvent instanceof ReadAckCompletedEventImpl) {
            ReadAckCompletedEventImpl readAckCompleted = ((ReadAckCompletedEventImpl) confluenceEvent);
            // The content is cast to AbstractPage, so content of any other kind fails here with a
            // ClassCastException. The acknowledgement timestamp becomes the activity timestamp.
            return buildActivity((AbstractPage) readAckCompleted.getContent(), readAckCompleted.getAckTimestamp());
        }
        // Any other event type yields null, so callers must check the result before using it.
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, long timestamp) {
        Actor actor = actorUtils.buildWorkflowActor();
        // The details are left empty, so this action carries only its type and actor.
        ActionDetails actionDetails = new ActionDetails();

        Action action = new Action(
                new ActionType(
                        ActionType.Type.READ_CONFIRMATION,
                        ActionType.Subtype.READACK_COMPLETED
                ),
                actor,
                actionDetails
        );
        return new Activity(
                buildTarget(abstractPage),
                timestamp,
                action
        );
    }
}
