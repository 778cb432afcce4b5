// Stand-in for Atlassian core's user preferences: a user's settings by key.
package com.atlassian.core.user.preferences;

public interface UserPreferences {
    /** the setting's text, or null when the user has none */
    String getString(String key);

    /** the setting as a boolean, false when the user has none */
    boolean getBoolean(String key);

    void setBoolean(String key, boolean value) throws com.atlassian.core.AtlassianCoreException;
}
