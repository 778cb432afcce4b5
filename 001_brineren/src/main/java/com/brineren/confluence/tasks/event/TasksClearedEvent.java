package com.brineren.confluence.tasks.event;

/**
 * Plain event holding only the content whose tasks were cleared, typed as Object.
 */
public class TasksClearedEvent {
    private final Object content;

    public TasksClearedEvent(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
