/*
 * Marker type for state events; it adds no members.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.event.StateEvent;

public interface AllTasksCompleteEvent extends
                                        StateEvent
                                       {
}
