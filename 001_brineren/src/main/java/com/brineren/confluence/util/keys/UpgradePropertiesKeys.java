package com.brineren.confluence.util.keys;

/**
 * Install and upgrade settings kept in Bandana, each stored under the plugin key, the separator and the key's name.
 */
public enum UpgradePropertiesKeys {
    APPLICATION_CURRENT_VERSION,
    NEW_INSTALL_KEY;

    public static final String KEY_SEPARATOR = ".";
}
