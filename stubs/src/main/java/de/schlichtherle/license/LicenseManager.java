// Stand-in for TrueLicense's licence manager. It refuses every key: the host has no licence issuer's public key, so
// no key verifies; no licence is ever installed, and uninstalling leaves nothing to remove.
package de.schlichtherle.license;

import java.io.File;

public class LicenseManager {
    private final String subject;

    /** the manager of the licences of a subject (a product) */
    public LicenseManager(String subject) {
        this.subject = subject;
    }

    public synchronized LicenseContent install(File keyFile) throws Exception {
        throw new LicenseContentException("license.error.invalid");
    }

    public synchronized LicenseContent verify() throws Exception {
        throw new NoLicenseInstalledException(subject);
    }

    public synchronized void uninstall() throws Exception {
        // nothing is installed
    }
}
