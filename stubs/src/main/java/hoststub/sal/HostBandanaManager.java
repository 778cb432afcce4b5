// Stand-in for Bandana: settings in memory, by context key and setting key; a lookup may fall back to the parent
// context. Each setting is also kept as a row of the host's database (hoststub.db.HostBandanaRows).
package hoststub.sal;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostBandanaManager implements BandanaManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public HostBandanaManager() {
        hoststub.db.HostBandanaRows.clear();
    }

    private static String contextKey(BandanaContext context) {
        return context instanceof ConfluenceBandanaContext ? ((ConfluenceBandanaContext) context).getContextKey() : null;
    }

    private static String key(BandanaContext context, String key) {
        String contextKey = context instanceof ConfluenceBandanaContext ? ((ConfluenceBandanaContext) context).getContextKey() : null;
        return (contextKey == null ? "" : contextKey) + "\u0000" + key;
    }

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        if (value == null) {
            removeValue(context, key);
        } else {
            values.put(key(context, key), value);
            hoststub.db.HostBandanaRows.save(contextKey(context), key, value);
        }
    }

    @Override
    public Object getValue(BandanaContext context, String key) {
        return getValue(context, key, true);
    }

    @Override
    public Object getValue(BandanaContext context, String key, boolean lookUp) {
        Object value = values.get(key(context, key));
        if (value == null && lookUp && context != null && context.hasParentContext()) {
            return getValue(context.getParentContext(), key, true);
        }
        return value;
    }

    @Override
    public void removeValue(BandanaContext context, String key) {
        values.remove(key(context, key));
        hoststub.db.HostBandanaRows.remove(contextKey(context), key);
    }

    /**
     * The setting keys stored in this very context (not its parents), as the host's manager lists them.
     */
    public Iterable<String> getKeys(BandanaContext context) {
        String prefix = key(context, "");
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (String stored : values.keySet()) {
            if (stored.startsWith(prefix)) {
                keys.add(stored.substring(prefix.length()));
            }
        }
        java.util.Collections.sort(keys);
        return keys;
    }
}
