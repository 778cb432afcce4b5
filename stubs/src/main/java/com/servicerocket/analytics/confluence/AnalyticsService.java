// Stand-in for the ServiceRocket analytics service: whether a plugin sends analytics, and the identification and
// tracking events it sends (the event data given last is the sender's own bean).
package com.servicerocket.analytics.confluence;

import java.util.Map;

public interface AnalyticsService {
    boolean isAnalyticsEnabled(String pluginKey);

    void sendIdentification(Map<String, Object> identificationData, Object eventData);

    void sendTracking(String event, Map<String, Object> trackingData, Object eventData);
}
