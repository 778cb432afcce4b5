// Stand-in for the randombits intercom API: a plugin's listener to what other plugins offer.
package org.randombits.confluence.intercom;

public interface LocalIntercomListener {
    void bundleAdded(ConnectionBundle bundle);

    void bundleRemoved(ConnectionBundle bundle);
}
