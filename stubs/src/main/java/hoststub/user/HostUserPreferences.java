// Stand-in for a user's preferences (Atlassian core's UserPreferences): settings by key, kept in memory for as long
// as the host runs.
package hoststub.user;

import com.atlassian.core.user.preferences.UserPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostUserPreferences implements UserPreferences {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }
}
