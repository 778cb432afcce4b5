/*
 * Root type of the read-ack events; extending Confluence's Contented ties each event to a piece of
 * content.
 */
package com.brineren.workflow.event.readack;

import com.atlassian.confluence.event.events.content.Contented;

public interface ReadAckEvent extends Contented {
}
