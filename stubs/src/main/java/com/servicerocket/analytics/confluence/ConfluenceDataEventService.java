// Stand-in for the ServiceRocket analytics service that adds a plugin's context to the data of an event.
package com.servicerocket.analytics.confluence;

import java.util.Map;

public interface ConfluenceDataEventService {
    /** the identification data of the site: the given values */
    Map<String, Object> getIdentificationData(Map<String, Object> data);

    /** the data of a plugin's event: the given values and the plugin key */
    Map<String, Object> getEventData(Map<String, Object> data, String pluginKey);
}
