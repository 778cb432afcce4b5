package net.customware.confluence.plugin.composition.license;

import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventServiceImpl;

import de.schlichtherle.license.LicenseManager;

import net.customware.license.confluence.AbstractLicenseAction;

/**
 * The licence page of the composition part, for Confluence administrators: shows the installed TrueLicense licence
 * and installs or removes a key.
 */
public class CompositionLicenseAction extends AbstractLicenseAction {

    private static final String SUBJECT = "composition";

    private final PluginLicenseManager pluginLicenseManager;
    private final LicenseManagerFactory licenseManagerFactory;

    public CompositionLicenseAction(AnalyticsService analyticsService, PluginLicenseManager pluginLicenseManager,
                                    LicenseManagerFactory licenseManagerFactory) {
        super(new ServletActionContextCompatManager(), analyticsService, pluginLicenseManager, new ConfluenceDataEventServiceImpl());
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseManagerFactory = licenseManagerFactory;
    }

    @Override
    public boolean isPermitted() {
        return permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    /**
     * The plugin's key, which the base class looks the plugin up by.
     */
    @Override
    public String getPluginName() {
        return pluginLicenseManager.getPluginKey();
    }

    /**
     * The part has no licence agreement or documentation page of its own.
     */
    @Override
    public String getEulaPath() {
        return null;
    }

    @Override
    public String getDocumentationURL() {
        return null;
    }

    @Override
    public boolean isLicenseValid() {
        return getLicenseContent() != null;
    }

    @Override
    protected LicenseManager createLicenseManager() {
        return licenseManagerFactory.createLicenseManager(SUBJECT);
    }
}
