package com.brineren.confluence.readack.model;

/**
 * How a reader came to be asked: named as a user in the read-ack markup, as a member of a group
 * named there, or added to the page's read confirmation later by an editor.
 */
public enum ReadAckAssignmentType {
    USER,
    GROUP,
    ADDED
}
