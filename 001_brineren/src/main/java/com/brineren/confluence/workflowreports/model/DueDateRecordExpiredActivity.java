/*
 * Activity marking that a due date record has expired. It is dated at the record's due date,
 * credited to the given workflows user name, uses one fixed string for both id and key, and has no
 * attributes.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.DueDateRecord;

import java.util.Map;

public class DueDateRecordExpiredActivity extends Activity{

    DueDateRecord dueDateRecord;

    public DueDateRecordExpiredActivity(DueDateRecord dueDateRecord, String workflowsUsername) {
        super(workflowsUsername, dueDateRecord.getDueDate());
        this.dueDateRecord = dueDateRecord;
    }

    @Override
    public String getActivityId() {
        return "duedaterecordexpiry";
    }

    @Override
    public String getActivityKey() {
        return "duedaterecordexpiry";
    }

    @Override
    public Map<String, String> getAttributes() {
        // Returns null rather than an empty map, so callers reading attributes must handle null.
        return null;
    }

    public DueDateRecord getDueDateRecord() {
        return dueDateRecord;
    }
}
