// Stand-in for SAL's static component locator: finds a host component by its type. The host registers each of its
// components under the bean name of its type (e.g. "rendererConfiguration"), so the lookup goes by that name.
package com.atlassian.sal.api.component;

import com.atlassian.spring.container.ContainerManager;

import java.beans.Introspector;

public final class ComponentLocator {
    private ComponentLocator() {
    }

    /** @return the host component of that type, or null when the host has none */
    public static <T> T getComponent(Class<T> type) {
        Object component = ContainerManager.getComponent(Introspector.decapitalize(type.getSimpleName()));
        return type.isInstance(component) ? type.cast(component) : null;
    }
}
