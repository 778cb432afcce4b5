// Stand-in for atlassian-renderer's render mode: a set of renderer feature flags.
package com.atlassian.renderer.v2;

public final class RenderMode {
    public static final long F_IMAGES = 0x10;
    public static final long F_FIRST_PARA = 0x100;
    public static final long F_ALL = 0xFFFFFFFFL;

    public static final RenderMode ALL = new RenderMode(F_ALL);
    public static final RenderMode NO_RENDER = new RenderMode(0);

    private final long flags;

    private RenderMode(long flags) {
        this.flags = flags;
    }

    /** all features but the given ones */
    public static RenderMode suppress(long flags) {
        return new RenderMode(F_ALL & ~flags);
    }

    /** only the given features */
    public static RenderMode allow(long flags) {
        return new RenderMode(flags & F_ALL);
    }

    /** true when embedded images (!file!) render */
    public boolean renderImages() {
        return (flags & F_IMAGES) != 0;
    }

    public boolean renderNothing() {
        return flags == 0;
    }

    public long getFlags() {
        return flags;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderMode && ((RenderMode) o).flags == flags;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(flags);
    }

    @Override
    public String toString() {
        return "RenderMode[" + Long.toHexString(flags) + "]";
    }
}
