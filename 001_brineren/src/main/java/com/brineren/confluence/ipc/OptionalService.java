/*
 * Tracks an OSGi service by class name, using the bundle that loaded the concrete subclass.
 * Subclasses call getService, which returns null while no such service is registered. The tracker
 * opens in the constructor and closes when Spring destroys the bean.
 */
package com.brineren.confluence.ipc;

import com.google.common.base.Preconditions;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;

/** Provides access to a service that isn't guaranteed to exist. */
public abstract class OptionalService<T> implements DisposableBean {

    private final Class<T> type;
    private final ServiceTracker tracker;

    public OptionalService(final Class<T> type) {
        this.type = Preconditions.checkNotNull(type, "type");
        final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
        this.tracker = new ServiceTracker(context, type.getName(), null);
        tracker.open();
    }

    protected final T getService() {
        return type.cast(tracker.getService());
    }

    @Override
    public final void destroy() {
        tracker.close();
    }
}
