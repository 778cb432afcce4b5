// Stand-in for SAL's dark feature manager: feature flags that are switched on site-wide.
package com.atlassian.sal.api.features;

import java.util.Optional;

public interface DarkFeatureManager {
    /**
     * @return whether the feature is switched on for all users; empty when the feature is unknown
     */
    Optional<Boolean> isEnabledForAllUsers(String featureKey);

    /** @return whether the feature is switched on for all users (false when unknown) */
    boolean isFeatureEnabledForAllUsers(String featureKey);

    /** the features switched on for all users */
    EnabledDarkFeatures getFeaturesEnabledForAllUsers();
}
