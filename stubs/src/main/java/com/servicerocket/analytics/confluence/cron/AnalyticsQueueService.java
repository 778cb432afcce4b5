// Stand-in for the ServiceRocket analytics queue: the events waiting to be sent, in memory.
package com.servicerocket.analytics.confluence.cron;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsQueueService {
    private final List<Map<String, Object>> queue = new ArrayList<>();

    public synchronized void add(Map<String, Object> event) {
        queue.add(event);
    }

    /** the waiting events, which leave the queue */
    public synchronized List<Map<String, Object>> takeAll() {
        List<Map<String, Object>> events = new ArrayList<>(queue);
        queue.clear();
        return events;
    }
}
