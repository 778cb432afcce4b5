// Stand-in for the randombits intercom hub that the plugins of the host share: the connection bundles plugins offer
// and the listeners told of them.
package org.randombits.confluence.intercom;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Intercom {
    private static final List<ConnectionBundle> BUNDLES = new CopyOnWriteArrayList<>();
    private static final List<LocalIntercomListener> LISTENERS = new CopyOnWriteArrayList<>();

    private Intercom() {
    }

    public static void addBundle(ConnectionBundle bundle) {
        BUNDLES.add(bundle);
        LISTENERS.forEach(listener -> listener.bundleAdded(bundle));
    }

    public static void removeBundle(ConnectionBundle bundle) {
        if (BUNDLES.remove(bundle)) {
            LISTENERS.forEach(listener -> listener.bundleRemoved(bundle));
        }
    }

    public static void addListener(LocalIntercomListener listener) {
        LISTENERS.add(listener);
        BUNDLES.forEach(listener::bundleAdded);
    }

    public static void removeListener(LocalIntercomListener listener) {
        LISTENERS.remove(listener);
    }

    public static List<ConnectionBundle> getBundles() {
        return List.copyOf(BUNDLES);
    }
}
