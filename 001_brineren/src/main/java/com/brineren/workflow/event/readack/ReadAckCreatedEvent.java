/*
 * Read-ack event that also carries a set of Confluence users.
 */
package com.brineren.workflow.event.readack;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

public interface ReadAckCreatedEvent extends ReadAckEvent {
    Set<ConfluenceUser> getUsers();
}
