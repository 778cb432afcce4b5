package net.customware.license.support.util;

import javax.security.auth.x500.X500Principal;

/**
 * Helpers for showing licence content.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    /**
     * The principal's name as "CN=..., O=...", or null for none.
     */
    public static String formatX500Principal(X500Principal principal) {
        return principal == null ? null : principal.getName(X500Principal.RFC1779);
    }
}
