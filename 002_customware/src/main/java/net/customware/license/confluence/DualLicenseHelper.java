package net.customware.license.confluence;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

/**
 * Tells the kinds of an installed TrueLicense licence apart.
 */
public final class DualLicenseHelper {

    private static final String EVALUATION = "evaluation";

    private DualLicenseHelper() {
    }

    /**
     * True when the installed licence verifies and its info marks it as an evaluation licence.
     */
    public static boolean isEvaluation(LicenseManager licenseManager) {
        LicenseContent content = verify(licenseManager);
        return content != null && content.getInfo() != null && EVALUATION.equalsIgnoreCase(content.getInfo().trim());
    }

    /**
     * True when an installed licence verifies.
     */
    public static boolean isSRLicenseVerified(LicenseManager licenseManager) {
        return verify(licenseManager) != null;
    }

    private static LicenseContent verify(LicenseManager licenseManager) {
        try {
            return licenseManager.verify();
        } catch (Exception e) {
            return null;
        }
    }
}
