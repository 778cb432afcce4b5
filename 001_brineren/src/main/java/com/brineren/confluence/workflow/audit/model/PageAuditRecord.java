/*
 * Adds the space and the content of the change to the fields handed unchanged to AuditRecord. Both
 * are final, set once at construction and only read back through the getters.
 */
package com.brineren.confluence.workflow.audit.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.Map;

/**
 * An audited change of a page's or blog post's workflow, in its space.
 */
public class PageAuditRecord extends AuditRecord {

    private final Space space;
    private final ContentEntityObject content;

    public PageAuditRecord(Space space, ContentEntityObject content, String eventName, String description,
                           Map<String, String> oldValues, Map<String, String> newValues) {
        super(eventName, description, oldValues, newValues);
        this.space = space;
        this.content = content;
    }

    public Space getSpace() {
        return space;
    }

    public ContentEntityObject getContent() {
        return content;
    }
}
