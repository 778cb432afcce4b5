// Stand-in for SAL's set of dark features that are switched on.
package com.atlassian.sal.api.features;

import java.util.Set;

public class EnabledDarkFeatures {
    private final Set<String> featureKeys;

    public EnabledDarkFeatures(Set<String> featureKeys) {
        this.featureKeys = Set.copyOf(featureKeys);
    }

    public Set<String> getFeatureKeySet() {
        return featureKeys;
    }
}
