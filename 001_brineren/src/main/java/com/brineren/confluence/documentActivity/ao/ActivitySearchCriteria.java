/*
 * Mutable filter object for activity-record searches, built through a Lombok builder or set field
 * by field. Each field may be null. The legacy query builder in ActivityRecordAccessorImpl adds a
 * where condition only for a non-null page id, state id or state name, and it returns no query
 * when all three are null.
 */
package com.brineren.confluence.documentActivity.ao;

import java.util.List;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class ActivitySearchCriteria {

    private Long contentId;
    private String actionType;
    private List<String> actionSubType;
    private String stateName;
    private Long stateId;

    public Long getContentId() {
        return contentId;
    }

    public String getActionType() {
        return actionType;
    }
    public List<String> getActionSubType() {
        return actionSubType;
    }

    public String getStateName() {
        return stateName;
    }

    public Long getStateId() {
        return stateId;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setActionSubType(List<String> actionSubType) {
        this.actionSubType = actionSubType;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public void setStateId(Long stateId) {
        this.stateId = stateId;
    }
}
