/*
 * Gives listeners the StateChangeReason recorded with the event.
 */
package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.StateChangeReason;

public interface UserSelectedStateEvent {
    StateChangeReason getReason();
}
