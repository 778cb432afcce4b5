// Stand-in for the randombits intercom start-up of a plugin: when the plugin's Spring context creates it, it offers
// the plugin's connection bundle (and listener, if any) on the intercom; they are withdrawn when the context closes.
package org.randombits.confluence.intercom;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class IntercomStartup implements InitializingBean, DisposableBean {
    private ConnectionBundle bundle;
    private LocalIntercomListener listener;

    protected abstract LocalIntercomListener createLocalIntercomListener();

    protected abstract ConnectionBundle createConnectionBundle();

    @Override
    public void afterPropertiesSet() {
        listener = createLocalIntercomListener();
        if (listener != null) {
            Intercom.addListener(listener);
        }
        bundle = createConnectionBundle();
        if (bundle != null) {
            Intercom.addBundle(bundle);
        }
    }

    @Override
    public void destroy() {
        if (bundle != null) {
            Intercom.removeBundle(bundle);
        }
        if (listener != null) {
            Intercom.removeListener(listener);
        }
    }
}
