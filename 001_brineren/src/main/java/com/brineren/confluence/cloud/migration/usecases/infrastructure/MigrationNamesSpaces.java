/*
 * Fixed namespace strings for users, user-key prefixes, pages and blog posts. toString returns the
 * raw value, so a constant can be concatenated straight into a string.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

public enum MigrationNamesSpaces {
    USERS_KEY("identity:user"),
    USERS_KEY_PREFIX("confluence.userkey/"),
    CONFLUENCE_PAGES("confluence:page"),
    CONFLUENCE_BLOGPOST("confluence:blogPost");

    private final String value;

    MigrationNamesSpaces(final String migrationNameSpace) {
        this.value = migrationNameSpace;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
