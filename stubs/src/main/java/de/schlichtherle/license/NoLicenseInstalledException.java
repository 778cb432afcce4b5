// Stand-in for TrueLicense's answer when no licence is installed.
package de.schlichtherle.license;

public class NoLicenseInstalledException extends Exception {
    public NoLicenseInstalledException(String subject) {
        super("no licence is installed for " + subject);
    }
}
