/*
 * Marker subtype of ReadAckEvent that adds no methods, so listeners tell it apart only by type.
 */
package com.brineren.workflow.event.readack;

public interface ReadAckDueDateChangedEvent extends ReadAckEvent {
}
