package com.brineren.confluence.workflow.audit.model;

import java.util.Date;

/**
 * A legacy audit log entry as stored in JSON: the time in milliseconds, the user's name, the event name and the
 * description.
 */
public class WorkflowAuditLegacyRecord implements AuditLegacyRecord {

    private long created;
    private String user;
    private String eventName;
    private String description;

    @Override
    public Date getCreated() {
        return new Date(created);
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
