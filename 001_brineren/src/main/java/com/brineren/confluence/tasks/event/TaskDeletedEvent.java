/*
 * Task event type for deletions, with no members of its own.
 */
package com.brineren.confluence.tasks.event;

public interface TaskDeletedEvent extends
                   TaskEvent {


}
