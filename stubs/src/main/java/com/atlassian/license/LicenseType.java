// Stand-in for the type of the host's own (Confluence) licence.
package com.atlassian.license;

public final class LicenseType {
    public static final LicenseType COMMERCIAL = new LicenseType("Commercial");

    private final String newLicenseTypeName;

    private LicenseType(String newLicenseTypeName) {
        this.newLicenseTypeName = newLicenseTypeName;
    }

    public String getNewLicenseTypeName() {
        return newLicenseTypeName;
    }
}
