// Stand-in for the host's Bandana context known by a key (a space key, or a plugin's own key).
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public interface KeyedBandanaContext extends BandanaContext {
    String getContextKey();
}
