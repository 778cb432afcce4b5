// Stand-in for the host's own (Confluence) licence: its user tier.
package com.atlassian.license;

public interface License {
    int getUsers();

    /** the host runs under a commercial licence */
    default LicenseType getLicenseType() {
        return LicenseType.COMMERCIAL;
    }
}
