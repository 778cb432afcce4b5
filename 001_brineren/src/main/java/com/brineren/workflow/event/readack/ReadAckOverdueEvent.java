/*
 * Marker subtype of ReadAckEvent with no added methods, told apart from the others only by type.
 */
package com.brineren.workflow.event.readack;

public interface ReadAckOverdueEvent extends ReadAckEvent {
}
