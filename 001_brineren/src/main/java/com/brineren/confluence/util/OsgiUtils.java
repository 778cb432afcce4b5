package com.brineren.confluence.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up services other plugins offer through OSGi.
 */
public final class OsgiUtils {
    private static final Logger log = LoggerFactory.getLogger(OsgiUtils.class);

    private OsgiUtils() {
    }

    /**
     * The service registered under the class's name, or null when this plugin does not run in an
     * OSGi framework or no such service is registered.
     */
    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == null) {
            return null;
        }
        Bundle bundle = FrameworkUtil.getBundle(OsgiUtils.class);
        BundleContext bundleContext = bundle == null ? null : bundle.getBundleContext();
        if (bundleContext == null) {
            log.debug("no OSGi bundle context, no service " + serviceClass.getName());
            return null;
        }
        ServiceReference<?> reference = bundleContext.getServiceReference(serviceClass.getName());
        return reference == null ? null : bundleContext.getService(reference);
    }
}
