// Stand-in for the ServiceRocket analytics event data service: copies the given values, adding the plugin key to a
// plugin's event; ADDON_INFO names the licence values of a plugin's event.
package com.servicerocket.analytics.confluence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ConfluenceDataEventServiceImpl implements ConfluenceDataEventService {
    public enum ADDON_INFO {
        APP_LICENSE_TIER,
        APP_LICENSE_TYPE,
        APP_LICENSE_STARTDATE,
        APP_LICENSE_ENDDATE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public Map<String, Object> getIdentificationData(Map<String, Object> data) {
        return new LinkedHashMap<>(data);
    }

    @Override
    public Map<String, Object> getEventData(Map<String, Object> data, String pluginKey) {
        Map<String, Object> eventData = new LinkedHashMap<>(data);
        eventData.put("plugin_key", pluginKey);
        return eventData;
    }
}
