package com.brineren.confluence.documentActivity.ao.mapper;

import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.domain.entities.TargetAttachment;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts document activity to the stored records and back. An activity is one record (type,
 * subtype, actor, target page version and space, state, moment) plus one detail record per action
 * detail; the state name, state id and published flag are also copied from the details into the
 * record so that searches can filter on them.
 */
public class ActivityRecordMapper {

    private static final Logger log = LoggerFactory.getLogger(ActivityRecordMapper.class);

    /**
     * Detail types whose value is a user key; the user is rebuilt as the detail's participant.
     */
    private static final Set<ActionDetailType> PARTICIPANT_DETAIL_TYPES = EnumSet.of(
            ActionDetailType.APPROVAL_USER_ASSIGNED,
            ActionDetailType.APPROVAL_USER_UNASSIGNED,
            ActionDetailType.TASK_USER_ASSIGNED,
            ActionDetailType.TASK_USER_UNASSIGNED);

    private static final TypeReference<List<TargetAttachment>> ATTACHMENTS_TYPE = new TypeReference<List<TargetAttachment>>() {
    };

    private final ActorUtils actorUtils;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public ActivityRecordMapper(ActorUtils actorUtils) {
        this.actorUtils = actorUtils;
    }

    /**
     * The record to insert for an activity; its id is left to the database.
     *
     * @throws IOException when the target's attachments cannot be written as JSON
     */
    public BaseActivityRecord activityToRecord(Activity activity, ActivityRecordOrigin origin) throws IOException {
        Target target = activity.getTarget();
        Action action = activity.getAction();
        ActionDetails details = action != null ? action.getActionDetails() : null;
        ActionType actionType = action != null ? action.getActionType() : null;

        ActivityRecord.ActivityRecordBuilder record = ActivityRecord.builder()
                .moment(activity.getMoment())
                .origin(origin != null ? origin.name() : null)
                .appVersion(getAppVersion());
        if (actionType != null) {
            record.actionType(actionType.getType() != null ? actionType.getType().getValue() : null)
                    .actionSubtype(actionType.getSubtype() != null ? actionType.getSubtype().getValue() : null);
        }
        if (action != null && action.getActors() != null && !action.getActors().isEmpty() && action.getActors().get(0) != null) {
            record.actorId(action.getActors().get(0).getId());
        }
        if (target != null) {
            record.pageId(target.getTargetId())
                    .pageVersion(target.getTargetVersion())
                    .spaceId(target.getSpaceId());
            if (target.getAttachmentList() != null && !target.getAttachmentList().isEmpty()) {
                record.targetAttachments(objectMapper.writeValueAsString(target.getAttachmentList()));
            }
        }
        if (details != null) {
            record.stateName(detailValue(details, ActionDetailType.STATE_NAME))
                    .stateId(parseLong(detailValue(details, ActionDetailType.STATE_ID)))
                    .finalVersion(Boolean.parseBoolean(detailValue(details, ActionDetailType.IS_PUBLISHED)));
        }
        return record.build();
    }

    /**
     * One detail record per action detail of the activity, all pointing at the stored record.
     * Details without a type are left out.
     */
    public List<BaseActivityDetailsRecord> activityToDetailRecord(Activity activity, ActivityRecordEntity activityRecordEntity) {
        List<BaseActivityDetailsRecord> records = new ArrayList<>();
        if (activity == null || activity.getAction() == null || activity.getAction().getActionDetails() == null) {
            return records;
        }
        for (ActionDetail detail : activity.getAction().getActionDetails()) {
            if (detail == null || detail.getType() == null) {
                continue;
            }
            records.add(new ActivityDetailsRecord(activityRecordEntity, detail.getType().getValue(), detail.getValue(), detail.getKey()));
        }
        return records;
    }

    /**
     * The activity a stored record holds, or null for a null record. Actors and participants are
     * rebuilt from the stored user keys; details of unknown types are skipped.
     *
     * @throws IOException when the stored attachments are not valid JSON
     */
    public Activity recordToActivity(BaseActivityRecord record) throws IOException {
        if (record == null) {
            return null;
        }
        List<TargetAttachment> attachments = null;
        if (StringUtils.isNotBlank(record.getTargetAttachments())) {
            attachments = objectMapper.readValue(record.getTargetAttachments(), ATTACHMENTS_TYPE);
        }
        Target target = new Target(record.getPageId(), record.getPageVersion(), record.getSpaceId(), attachments);

        ActionDetails details = new ActionDetails();
        ActivityDetailsRecordEntity[] detailRecords = record.getActivityDetails();
        if (detailRecords != null) {
            for (BaseActivityDetailsRecord detailRecord : detailRecords) {
                ActionDetailType type = ActionDetailType.fromString(detailRecord.getType());
                if (type == null) {
                    log.warn("Skipping activity detail of unknown type {} of activity {}", detailRecord.getType(), record.getId());
                    continue;
                }
                Actor participant = PARTICIPANT_DETAIL_TYPES.contains(type) ? actorUtils.buildActorFromId(detailRecord.getValue()) : null;
                details.add(new ActionDetail(detailRecord.getValue(), type, detailRecord.getKey(), participant));
            }
        }

        ActionType actionType = new ActionType(ActionType.Type.fromString(record.getActionType()),
                ActionType.Subtype.fromString(record.getActionSubtype()));
        Action action = new Action(actionType, actorUtils.buildActorFromId(record.getActorId()), details);
        return new Activity(target, record.getMoment(), action);
    }

    private static String detailValue(ActionDetails details, ActionDetailType type) {
        return details.stream()
                .filter(Objects::nonNull)
                .filter(detail -> type.equals(detail.getType()))
                .map(ActionDetail::getValue)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private static Long parseLong(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.warn("Activity state id {} is not a number", value);
            return null;
        }
    }

    /**
     * Version of the app that recorded the activity, from the jar's manifest (null when unknown).
     */
    private String getAppVersion() {
        return ActivityRecordMapper.class.getPackage() != null ? ActivityRecordMapper.class.getPackage().getImplementationVersion() : null;
    }

    /**
     * An activity record that is not stored yet: the input of the accessor's create.
     */
    @Data
    @Builder
    @AllArgsConstructor
    static class ActivityRecord implements BaseActivityRecord {
        private String id;
        private String actionType;
        private String actionSubtype;
        private String actorId;
        private Long spaceId;
        private boolean finalVersion;
        private long moment;
        private long pageId;
        private int pageVersion;
        private Long stateId;
        private String stateName;
        private String targetAttachments;
        private String appVersion;
        private String origin;

        @Override
        public ActivityDetailsRecordEntity[] getActivityDetails() {
            return new ActivityDetailsRecordEntity[0];
        }
    }

    /**
     * A detail record that is not stored yet: the input of the details accessor's create.
     */
    @Data
    @AllArgsConstructor
    static class ActivityDetailsRecord implements BaseActivityDetailsRecord {
        private ActivityRecordEntity activity;
        private String type;
        private String value;
        private String key;
    }
}
