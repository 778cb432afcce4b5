// Stand-in for the ServiceRocket analytics service of the host: analytics are on for every plugin; each event goes
// to the analytics queue, which the analytics job empties.
package hoststub.analytics;

import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.cron.AnalyticsQueueService;

import java.util.LinkedHashMap;
import java.util.Map;

public class HostAnalyticsService implements AnalyticsService {
    private final AnalyticsQueueService queue;

    public HostAnalyticsService(AnalyticsQueueService queue) {
        this.queue = queue;
    }

    @Override
    public boolean isAnalyticsEnabled(String pluginKey) {
        return true;
    }

    @Override
    public void sendIdentification(Map<String, Object> identificationData, Object eventData) {
        Map<String, Object> event = new LinkedHashMap<>(identificationData);
        event.put("event", "identification");
        queue.add(event);
    }

    @Override
    public void sendTracking(String event, Map<String, Object> trackingData, Object eventData) {
        Map<String, Object> tracked = new LinkedHashMap<>(trackingData);
        tracked.put("event", event);
        queue.add(tracked);
    }
}
