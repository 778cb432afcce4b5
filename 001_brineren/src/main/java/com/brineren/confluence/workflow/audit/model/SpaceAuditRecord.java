/*
 * Adds the space to the fields handed unchanged to AuditRecord. The space is final, set at
 * construction and only read back, and the record carries no content.
 */
package com.brineren.confluence.workflow.audit.model;

import com.atlassian.confluence.spaces.Space;

import java.util.Map;

/**
 * An audited change of a space's workflow settings.
 */
public class SpaceAuditRecord extends AuditRecord {

    private final Space space;

    public SpaceAuditRecord(Space space, String eventName, String description, Map<String, String> oldValues, Map<String, String> newValues) {
        super(eventName, description, oldValues, newValues);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
