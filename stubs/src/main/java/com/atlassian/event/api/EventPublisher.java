// Stand-in for atlassian-event's publisher.
package com.atlassian.event.api;

/**
 * Lacks the library's unregisterAll.
 */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
