// Stand-in for Confluence's options of a content save, given when it is made.
package com.atlassian.confluence.core;

/**
 * Holds three save flags fixed at construction; each getter returns its flag unchanged.
 */
public class DefaultSaveContext implements SaveContext {
    private final boolean suppressNotifications;
    private final boolean updateLastModifier;
    private final boolean suppressEvents;

    public DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents) {
        this.suppressNotifications = suppressNotifications;
        this.updateLastModifier = updateLastModifier;
        this.suppressEvents = suppressEvents;
    }

    @Override
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    @Override
    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }

    @Override
    public boolean isSuppressEvents() {
        return suppressEvents;
    }
}
