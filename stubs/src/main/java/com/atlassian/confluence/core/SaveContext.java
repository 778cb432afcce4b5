// Stand-in for Confluence's options of a content save.
package com.atlassian.confluence.core;

public interface SaveContext {
    boolean isSuppressNotifications();

    boolean isUpdateLastModifier();

    boolean isSuppressEvents();
}
