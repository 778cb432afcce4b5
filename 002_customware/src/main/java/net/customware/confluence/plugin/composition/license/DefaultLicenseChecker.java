/*
 * Holds the services the licence checker works with: i18n messages, the host's LicenseService, the
 * Velocity helper, the Marketplace PluginLicenseManager, and the factory that makes TrueLicense
 * managers by subject. The constructor takes all five and keeps them in final fields.
 */
package net.customware.confluence.plugin.composition.license;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * The licence checker of the composition part: the Marketplace licence and the TrueLicense managers it checks with.
 */
public class DefaultLicenseChecker {

    private final I18nResolver i18nResolver;
    private final LicenseService licenseService;
    private final VelocityHelperService velocityHelperService;
    private final PluginLicenseManager pluginLicenseManager;
    private final LicenseManagerFactory licenseManagerFactory;

    /**
     * Each service is kept as given; a null argument is stored without a check.
     */
    public DefaultLicenseChecker(I18nResolver i18nResolver, LicenseService licenseService, VelocityHelperService velocityHelperService,
                                 PluginLicenseManager pluginLicenseManager, LicenseManagerFactory licenseManagerFactory) {
        this.i18nResolver = i18nResolver;
        this.licenseService = licenseService;
        this.velocityHelperService = velocityHelperService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseManagerFactory = licenseManagerFactory;
    }
}
