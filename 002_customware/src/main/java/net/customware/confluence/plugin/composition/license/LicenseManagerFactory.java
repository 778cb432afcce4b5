package net.customware.confluence.plugin.composition.license;

import com.atlassian.event.api.EventPublisher;

import de.schlichtherle.license.LicenseManager;

/**
 * Makes the TrueLicense managers of the licence pages.
 */
public class LicenseManagerFactory {

    private final EventPublisher eventPublisher;

    public LicenseManagerFactory(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * The manager of the licences of the subject (a product name).
     */
    public LicenseManager createLicenseManager(String subject) {
        return new LicenseManager(subject);
    }
}
