package com.brineren.confluence.workflow.audit.model;

import java.util.Date;
import java.util.Map;

/**
 * A change the plugin audits: its event name (the summary key is "awp.auditlog.event." + name), when it
 * happened, a description, and the values before and after the change (either may be null).
 */
public class AuditRecord {

    private final String eventName;
    private final Date created;
    private final String description;
    private final Map<String, String> oldValues;
    private final Map<String, String> newValues;

    public AuditRecord(String eventName, String description, Map<String, String> oldValues, Map<String, String> newValues) {
        this.eventName = eventName;
        this.created = new Date();
        this.description = description;
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    public String getEventName() {
        return eventName;
    }

    public Date getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getOldValues() {
        return oldValues;
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }
}
