// Stand-in for the host's static licence registry: one licence per product key, set by the host launcher.
package com.atlassian.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();
    private final Map<String, License> licenses = new ConcurrentHashMap<>();

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public License getLicense(String productKey) {
        return licenses.get(productKey);
    }

    public void setLicense(String productKey, License license) {
        licenses.put(productKey, license);
    }
}
