// Stand-in for Bandana, the host's key-value settings store: a context (global or per space).
package com.atlassian.bandana;

public interface BandanaContext {
    BandanaContext getParentContext();

    boolean hasParentContext();
}
