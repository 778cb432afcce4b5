// Stand-in for TrueLicense's refusal of a licence key.
package de.schlichtherle.license;

public class LicenseContentException extends Exception {
    public LicenseContentException(String message) {
        super(message);
    }
}
