// Stand-in for Confluence's REST API map of expanded values (e.g. a content's metadata.properties by key).
package com.atlassian.confluence.api.model.reference;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnrichableMap<K, V> extends LinkedHashMap<K, V> {
    public EnrichableMap(Map<K, V> values) {
        super(values);
    }
}
