// Stand-in for the host's Bandana context: global, or one space by key.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

import java.util.Objects;

public class ConfluenceBandanaContext implements KeyedBandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    private final String spaceKey;

    public ConfluenceBandanaContext() {
        this((String) null);
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    /** the context of this space (the global context for a null space) */
    public ConfluenceBandanaContext(com.atlassian.confluence.spaces.Space space) {
        this(space == null ? null : space.getKey());
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getContextKey() {
        return spaceKey;
    }

    @Override
    public BandanaContext getParentContext() {
        return spaceKey == null ? null : GLOBAL_CONTEXT;
    }

    @Override
    public boolean hasParentContext() {
        return spaceKey != null;
    }

    public boolean isGlobal() {
        return spaceKey == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(getContextKey(), ((ConfluenceBandanaContext) o).getContextKey());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getContextKey());
    }
}
