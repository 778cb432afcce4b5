/*
 * Records a change of a page's read confirmation status as an activity of the given user, together
 * with the status and the page version it applies to.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.states.model.Activity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A change of a page's read confirmation status, shown as an activity of the workflows user at that time, for a page
 * version.
 */
public class ReadAckActivity extends Activity {

    private final ReadAckStatusType.PageStatusType status;
    private final Integer version;

    public ReadAckActivity(ReadAckStatusType.PageStatusType status, Long timestamp, String workflowsUsername, Integer version) {
        // The timestamp is taken as milliseconds since the epoch, as Date(long) reads it; a null
        // timestamp gives a null date.
        super(workflowsUsername, timestamp != null ? new Date(timestamp) : null);
        this.status = status;
        this.version = version;
    }

    public ReadAckStatusType.PageStatusType getStatus() {
        return status;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "read-ack";
    }

    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new HashMap<>();
        // A null status is stored as the text "null", because String.valueOf does not reject null.
        attributes.put("status", String.valueOf(status));
        return attributes;
    }
}
