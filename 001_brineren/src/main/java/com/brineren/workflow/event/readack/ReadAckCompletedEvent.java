/*
 * Read-ack event that also exposes an acknowledgement timestamp as a boxed Long.
 */
package com.brineren.workflow.event.readack;

public interface ReadAckCompletedEvent extends ReadAckEvent {
    Long getAckTimestamp();
}
