// Stand-in for SAL's dark feature manager: a set of feature keys switched on site-wide, none by default.
package hoststub.sal;

import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostDarkFeatureManager implements DarkFeatureManager {
    /**
     * Only enableFeatureForAllUsers fills this set; unlike SAL's real manager,
     * atlassian.darkfeature system properties switch nothing on here.
     */
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    @Override
    public Optional<Boolean> isEnabledForAllUsers(String featureKey) {
        if (featureKey == null || featureKey.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(enabled.contains(featureKey));
    }

    @Override
    public boolean isFeatureEnabledForAllUsers(String featureKey) {
        return featureKey != null && enabled.contains(featureKey);
    }

    @Override
    public com.atlassian.sal.api.features.EnabledDarkFeatures getFeaturesEnabledForAllUsers() {
        return new com.atlassian.sal.api.features.EnabledDarkFeatures(enabled);
    }

    public void enableFeatureForAllUsers(String featureKey) {
        enabled.add(featureKey);
    }

    public void disableFeatureForAllUsers(String featureKey) {
        enabled.remove(featureKey);
    }
}
