/*
 * Expands one stored state change into the list of Activity records it stands for.
 * buildStateTransitionActivities resolves the content at the state's version. It then picks the
 * state activities from the change reason and from whether a previous state exists, and appends
 * one due-date activity per history record. The class owns one instance of each state mapper, all
 * built from the same ActorUtils, and calls their build methods directly rather than their
 * event-based map methods.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps {@link PageState} to list of {@link Activity} instances
 */
public class StatesMapper extends ContentMapper {

    private static final Logger log = LoggerFactory.getLogger(StatesMapper.class);

    private final StateTransitionMapper stateTransitionMapper;
    private final StateOverrideMapper stateOverrideMapper;
    private final StateInitMapper stateInitMapper;
    private final StateDueDateMapper stateDueDateMapper;
    private final StateClosedMapper stateClosedMapper;

    /**
     * Constructor.
     *
     * @param pageManager Instance of {@link PageManager}
     * @param actorUtils  Instance of {@link ActorUtils}
     */
    public StatesMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);
        this.stateTransitionMapper = new StateTransitionMapper(actorUtils);
        this.stateOverrideMapper = new StateOverrideMapper(actorUtils);
        this.stateInitMapper = new StateInitMapper(actorUtils);
        this.stateDueDateMapper = new StateDueDateMapper(actorUtils);
        this.stateClosedMapper = new StateClosedMapper(actorUtils);
    }

    /**
     * Builds and returns list of {@link Activity} for a state change and its due date history
     *
     * @param pageState     {@link PageState}
     * @param previousState {@link PageState}
     * @return list of {@link Activity} for the state change
     * @throws Exception if building the activities fails
     */
    public List<Activity> buildStateTransitionActivities(PageState pageState, PageState previousState) throws Exception {
        List<Activity> activities = new ArrayList<>();

        // Every activity in the list shares this content, taken through the inherited buildContent
        // at the version recorded on the state.
        AbstractPage content = buildContent(pageState.getPage(), pageState.getVersion());

        // A non-null reason marks a special change: ADMIN_OVERRIDE gives one override activity and
        // SPACE_INITIALISE gives one init activity. Any other reason gives no state activity,
        // which leaves only the due-date ones.
        if (pageState.getStateChangeReason() != null) {
            if (pageState.getStateChangeReason().equals(StateChangeReason.ADMIN_OVERRIDE)) {
                activities.add(stateOverrideMapper.buildActivity(content, pageState, previousState));
            }
            if (pageState.getStateChangeReason().equals(StateChangeReason.SPACE_INITIALISE)) {
                activities.add(stateInitMapper.buildActivity(content, pageState, previousState));
            }
        } else {
            // An ordinary change with a predecessor yields two activities: the transition into the
            // new state, followed by the closing of the old one. Without a predecessor, only the
            // initial-state transition is added.
            if (previousState != null) {
                activities.add(stateTransitionMapper.buildStateTransitionActivity(content, pageState, previousState));
                activities.add(stateClosedMapper.buildStateCloseActivity(content, pageState, previousState));
            } else {
                activities.add(stateTransitionMapper.buildInitialStateSetActivity(content, pageState));
            }
        }

        List<DueDateRecord> dueDateRecords = pageState.getDueDateHistory();
        // A null or empty history adds nothing. Example: no reason, a previous state and two
        // due-date records give four activities, in the order transition, closed, then one per
        // record in list order.
        if (dueDateRecords != null && !dueDateRecords.isEmpty()) {
            for (DueDateRecord dueDateRecord : dueDateRecords) {
                activities.add(stateDueDateMapper.buildActivity(content, pageState, dueDateRecord));
            }
        }

        return activities;
    }
}
