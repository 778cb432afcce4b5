// Stand-in for Confluence's permission: the kind of access asked for (view, edit, administer ...), known by name.
package com.atlassian.confluence.security;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Permission {
    private static final Map<String, Permission> BY_NAME = new ConcurrentHashMap<>();

    public static final Permission VIEW = new Permission("VIEW");
    public static final Permission EDIT = new Permission("EDIT");
    public static final Permission EXPORT = new Permission("EXPORT");
    public static final Permission REMOVE = new Permission("REMOVE");
    public static final Permission SET_PERMISSIONS = new Permission("SET_PERMISSIONS");
    public static final Permission ADMINISTER = new Permission("ADMINISTER");

    private final String name;

    private Permission(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    /**
     * @return the permission of that name (any case), or null when there is none
     */
    public static Permission forName(String name) {
        return name == null ? null : BY_NAME.get(name.trim().toUpperCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
