/*
 * Records a change to a state's due date as an Activity of type STATE, choosing the subtype by
 * whether a due date is still set. map accepts only expiry-updated events and hands the event's
 * page, state and current due-date record to buildActivity. StatesMapper calls buildActivity
 * directly, once per record in a state's due-date history. The actor and the timestamp are taken
 * from the due-date record, while the state details come from the page state.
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
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowUserException;

import java.util.Date;

/**
 * Maps {@link StateExpiryUpdatedEvent} to {@link Activity}
 */
public class StateDueDateMapper extends GenericEventActivityMapper implements EventActivityMapper {

    /**
     * Constructor.
     *
     * @param actorUtils Instance of {@link ActorUtils}
     */
    public StateDueDateMapper(ActorUtils actorUtils) {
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
        if (confluenceEvent instanceof StateExpiryUpdatedEvent) {
            StateExpiryUpdatedEvent event = (StateExpiryUpdatedEvent) confluenceEvent;
            PageState pageState = event.getState();
            // The state's current due-date record is the one mapped, and buildActivity
            // dereferences it, so it must not be null.
            return buildActivity(event.getAbstractPage(), event.getState(), pageState.getCurrentDueDate());
        }
        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState pageState, DueDateRecord dueDateRecord) throws WorkflowUserException {
        ActionType transitionType = new ActionType();
        transitionType.setType(ActionType.Type.STATE);
        Date expiryDate = dueDateRecord.getDueDate();

        // A record with no due date means the due date was cleared. STATE_EXPIRY_REMOVED is
        // chosen, and no NEW_EXPIRY_DATE detail is added below.
        if (expiryDate == null) {
            transitionType.setSubtype(ActionType.Subtype.STATE_EXPIRY_REMOVED);
        } else {
            transitionType.setSubtype(ActionType.Subtype.STATE_EXPIRY_UPDATE);
        }

        ActionDetails actionDetails = new ActionDetails();
        actionDetails.addAll(buildStateActionDetails(pageState));
        if (expiryDate != null) {
            // The date is stored as epoch milliseconds in text: a due date whose getTime() is 5000
            // gives the detail value "5000".
            actionDetails.addDetail(ActionDetailType.NEW_EXPIRY_DATE, String.valueOf(expiryDate.getTime()));
        }

        Action action = new Action(
                transitionType,
                actorUtils.buildActor(dueDateRecord.getPerformer()),
                actionDetails
        );

        // The activity time is the date of the due-date record, not the state's own date, so each
        // record in a history gets its own time.
        return new Activity(
                buildTarget(abstractPage),
                dueDateRecord.getDate().getTime(),
                action
        );
    }
}
