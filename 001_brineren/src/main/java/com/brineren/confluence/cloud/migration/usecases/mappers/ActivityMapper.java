/*
 * Converts a document-activity Activity into the migration Activity model, with one protected
 * helper each for the target, action, performer, action type, detail list and actuated element.
 * map is the entry point, and every helper returns null for a null input, so missing parts of the
 * source become null fields rather than exceptions. Actors go through the MapStruct-generated
 * ActorMapper, while all other values are copied by hand.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Action;
import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionDetail;
import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionType;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Target;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class ActivityMapper {

    /**
     * MapStruct-generated mapper, obtained once per ActivityMapper instance and used only for the
     * first actor of an action.
     */
    private final ActorMapper actorMapper = Mappers.getMapper(ActorMapper.class);

    /**
     * Returns null for a null source; otherwise it fills the cloud target, action, server target
     * and moment, passing the moment through unchanged.
     */
    public Activity map(com.brineren.confluence.documentActivity.domain.entities.Activity docActivity) {
        if (docActivity == null) {
            return null;
        }
        Activity activity = new Activity();
        activity.setCloudTarget(targetToTarget(docActivity.getTarget()));
        activity.setAction(actionToAction(docActivity.getAction()));
        // The server target is built from the same source target as the cloud target, so the two
        // are separate objects with equal version and id.
        activity.setServerTarget(targetToTarget(docActivity.getTarget()));
        activity.setMoment(docActivity.getMoment());
        return activity;
    }

    protected Target targetToTarget(com.brineren.confluence.documentActivity.domain.entities.Target page) {
        if (page == null) {
            return null;
        }
        Target target = new Target();
        // The version gets a "v" prefix and the id becomes text, so version 3 and id 42 become
        // "v3" and "42".
        target.setTargetVersion("v" + page.getTargetVersion());
        target.setTargetId(String.valueOf(page.getTargetId()));
        return target;
    }

    /**
     * The detail list and the actuated element both read the same ActionDetails: the list takes
     * the published, comment and colour details, and the actuated element takes the state name.
     */
    protected Action actionToAction(com.brineren.confluence.documentActivity.domain.entities.Action action) {
        if (action == null) {
            return null;
        }
        Action migrationAction = new Action();
        migrationAction.setPerformer(actorListToPerformer(action.getActors()));
        migrationAction.setActionType(actionTypeToActionType(action.getActionType()));
        migrationAction.setActionDetails(actionDetailsToActionDetail(action.getActionDetails()));
        migrationAction.setActuatedElements(actionDetailsToActuatedElement(action.getActionDetails()));
        return migrationAction;
    }

    // Only the first actor is used as the performer
    protected Actor actorListToPerformer(List<com.brineren.confluence.documentActivity.domain.entities.Actor> actors) {
        // A null list gives null, and an empty list also gives null because no actor is mapped;
        // any actors after the first are ignored.
        if (actors == null) {
            return null;
        }
        Actor actor = null;
        if (actors.size() > 0) {
            actor = actorMapper.pageActivityActorToMigrationActivityActor(actors.get(0));
        }
        return actor;
    }

    protected ActionType actionTypeToActionType(com.brineren.confluence.documentActivity.domain.entities.ActionType actionType) {
        if (actionType == null) {
            return null;
        }
        // Only the STATE source type is carried over; for any other source type the returned
        // ActionType has no type set.
        ActionType migrationActionType = new ActionType();
        if (actionType.getType()
                .equals(com.brineren.confluence.documentActivity.domain.entities.ActionType.Type.STATE)) {
            migrationActionType.setType(ActionType.Type.STATE);
        }
        return migrationActionType;
    }

    protected List<ActionDetail> actionDetailsToActionDetail(ActionDetails actionDetails) {
        if (actionDetails == null) {
            return null;
        }
        // Details are added in the fixed order published, comment, colour, and one that is absent
        // or has a null value is skipped; the result can be an empty list and is null only when
        // actionDetails is null.
        List<ActionDetail> migrationDetails = new ArrayList<>();
        com.brineren.confluence.documentActivity.domain.entities.ActionDetail isPublished = actionDetails.getDetail(ActionDetailType.IS_PUBLISHED);
        com.brineren.confluence.documentActivity.domain.entities.ActionDetail stateComment = actionDetails.getDetail(ActionDetailType.STATE_COMMENT);
        com.brineren.confluence.documentActivity.domain.entities.ActionDetail stateColour = actionDetails.getDetail(ActionDetailType.STATE_COLOUR);
        if (isPublished != null && isPublished.getValue() != null) {
            migrationDetails.add(actionDetailToActionDetail(isPublished));
        }
        if (stateComment != null && stateComment.getValue() != null) {
            migrationDetails.add(actionDetailToActionDetail(stateComment));
        }
        if (stateColour != null && stateColour.getValue() != null) {
            migrationDetails.add(actionDetailToActionDetail(stateColour));
        }
        return migrationDetails;
    }

    protected ActionDetail actionDetailToActionDetail(com.brineren.confluence.documentActivity.domain.entities.ActionDetail actionDetail) {
        if (actionDetail == null) {
            return null;
        }
        ActionDetail migrationDetail = new ActionDetail();
        migrationDetail.setValue(actionDetail.getValue());
        migrationDetail.setType(typeToType(actionDetail.getType()));
        return migrationDetail;
    }

    /**
     * Translates the detail type enum: IS_PUBLISHED keeps its name, STATE_COMMENT becomes COMMENT
     * and STATE_COLOUR becomes COLOUR.
     */
    protected ActionDetail.Type typeToType(ActionDetailType type) {
        if ( type == null ) {
            return null;
        }

        ActionDetail.Type type1;

        switch ( type ) {
            case IS_PUBLISHED:
                type1 = ActionDetail.Type.IS_PUBLISHED;
                break;
            case STATE_COMMENT:
                type1 = ActionDetail.Type.COMMENT;
                break;
            case STATE_COLOUR:
                type1 = ActionDetail.Type.COLOUR;
                break;
            // Any other constant, such as STATE_NAME, has no counterpart here and fails with
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException( "Unexpected enum constant: " + type );
        }

        return type1;
    }

    /**
     * Returns the value of the STATE_NAME detail, or null when ActionDetails is null or holds no
     * such detail.
     */
    protected String actionDetailsToActuatedElement(ActionDetails actionDetails) {
        if (actionDetails == null) {
            return null;
        }
        String actuatedElement = null;
        com.brineren.confluence.documentActivity.domain.entities.ActionDetail stateNameActionDetail = actionDetails.getDetail(ActionDetailType.STATE_NAME);
        if (stateNameActionDetail != null) {
            actuatedElement = stateNameActionDetail.getValue();
        }
        return actuatedElement;
    }

}
