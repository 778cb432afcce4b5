// Stand-in for the OSGi Java-config helper: imports a host service into the plugin's Spring configuration. The
// host's service of the type (registered under the type's decapitalised simple name) is handed out as it is; for a
// service the host does not offer, a proxy stands in that fails on every call, as an OSGi service proxy does while
// no service is there.
package com.atlassian.plugins.osgi.javaconfig;

import com.atlassian.spring.container.ContainerManager;

import java.beans.Introspector;
import java.lang.reflect.Proxy;

public final class OsgiServices {
    private OsgiServices() {
    }

    public static <T> T importOsgiService(Class<T> type) {
        Object service = ContainerManager.getComponent(Introspector.decapitalize(type.getSimpleName()));
        if (type.isInstance(service)) {
            return type.cast(service);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? "unavailable " + type.getName()
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : proxy == args[0];
            }
            throw new IllegalStateException("the service " + type.getName() + " is not available");
        }));
    }
}
