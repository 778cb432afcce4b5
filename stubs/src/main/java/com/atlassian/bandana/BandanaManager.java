// Stand-in for Bandana, the host's key-value settings store.
package com.atlassian.bandana;

public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);

    Object getValue(BandanaContext context, String key, boolean lookUp);

    void removeValue(BandanaContext context, String key);
}
