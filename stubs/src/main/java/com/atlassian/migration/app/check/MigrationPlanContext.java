// Stand-in for the cloud migration assistant's migration plan a pre-migration check runs for: its name and containers.
package com.atlassian.migration.app.check;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MigrationPlanContext {
    private final String planName;
    private final Set<Container> containers;

    public MigrationPlanContext(String planName, Set<Container> containers) {
        this.planName = planName;
        this.containers = Collections.unmodifiableSet(new LinkedHashSet<>(containers));
    }

    public String getPlanName() {
        return planName;
    }

    public Set<Container> getContainers() {
        return containers;
    }
}
