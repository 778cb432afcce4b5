/*
 * Spring Java configuration that wires the plugin's beans. Each host service the plugin uses is
 * fetched from the OSGi service registry by its interface type and exposed as a bean. The plugin's
 * own license checker, link assistant and analytics job are then built from those beans by
 * constructor injection. Spring resolves each factory method's parameters by type, so the license
 * checker receives the imported I18nResolver, LicenseService, VelocityHelperService and
 * PluginLicenseManager together with the LicenseManagerFactory bean, which itself wraps the
 * imported EventPublisher.
 */
package net.customware.confluence.plugin.composition.spring;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.CustomContentManager;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.xhtml.MacroManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.plugins.featurediscovery.service.FeatureDiscoveryService;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.cron.AnalyticsQueueService;
import com.servicerocket.analytics.confluence.cron.SendAnalyticsJob;

import net.customware.confluence.plugin.composition.DefaultLinkAssistant;
import net.customware.confluence.plugin.composition.license.DefaultLicenseChecker;
import net.customware.confluence.plugin.composition.license.LicenseManagerFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

@Configuration
public class SpringConfig {

    /**
     * The import methods below all follow one pattern: the interface class passed to
     * importOsgiService is the only thing that selects which host service is fetched.
     */
    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public PluginLicenseEventRegistry pluginLicenseEventRegistry() {
        return importOsgiService(PluginLicenseEventRegistry.class);
    }

    @Bean
    public I18nResolver i18nResolver() {
        return importOsgiService(I18nResolver.class);
    }

    @Bean
    public ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory() {
        return importOsgiService(ThreadLocalDelegateExecutorFactory.class);
    }

    @Bean
    public FeatureDiscoveryService featureDiscoveryService() {
        return importOsgiService(FeatureDiscoveryService.class);
    }

    @Bean
    public VelocityHelperService velocityHelperService() {
        return importOsgiService(VelocityHelperService.class);
    }

    @Bean
    public LicenseService licenseService() {
        return importOsgiService(LicenseService.class);
    }

    @Bean
    public EventPublisher eventPublisher() {
        return importOsgiService(EventPublisher.class);
    }

    @Bean
    public PageManager pageManager() {
        return importOsgiService(PageManager.class);
    }

    @Bean
    public PermissionManager permissionManager() {
        return importOsgiService(PermissionManager.class);
    }

    @Bean
    public AttachmentManager attachmentManager() {
        return importOsgiService(AttachmentManager.class);
    }

    @Bean
    public SettingsManager settingsManager() {
        return importOsgiService(SettingsManager.class);
    }

    @Bean
    public LinkResolver linkResolver() {
        return importOsgiService(LinkResolver.class);
    }

    @Bean
    public BandanaManager bandanaManager() {
        return importOsgiService(BandanaManager.class);
    }

    @Bean
    public CustomContentManager customContentManager() {
        return importOsgiService(CustomContentManager.class);
    }

    @Bean
    public SearchManager searchManager() {
        return importOsgiService(SearchManager.class);
    }

    @Bean
    public XhtmlContent xhtmlContent() {
        return importOsgiService(XhtmlContent.class);
    }

    @Bean
    public TransactionTemplate transactionTemplate() {
        return importOsgiService(TransactionTemplate.class);
    }

    @Bean
    public MacroManager macroManager() {
        return importOsgiService(MacroManager.class);
    }

    @Bean
    public ContextPathHolder contextPathHolder() {
        return importOsgiService(ContextPathHolder.class);
    }


    /**
     * licenseManagerFactory is declared further down, but that is harmless: Spring builds a
     * factory method's dependencies before calling it, whatever the declaration order.
     */
    @Bean
    public DefaultLicenseChecker defaultLicenseChecker(I18nResolver i18nResolver, LicenseService licenseService,
                                                      VelocityHelperService velocityHelperService, PluginLicenseManager pluginLicenseManager,
                                                      LicenseManagerFactory licenseManagerFactory) {
        return new DefaultLicenseChecker(i18nResolver, licenseService, velocityHelperService, pluginLicenseManager, licenseManagerFactory);
    }

    /**
     * The factory receives the imported EventPublisher rather than looking it up itself, so it
     * shares the host's event bus.
     */
    @Bean
    public LicenseManagerFactory licenseManagerFactory(EventPublisher eventPublisher) {
        return new LicenseManagerFactory(eventPublisher);
    }

    /**
     * All five arguments are host services imported above, so the link assistant holds no
     * plugin-local dependencies.
     */
    @Bean
    public DefaultLinkAssistant defaultLinkAssistant(PermissionManager permissionManager, PageManager pageManager,
                                               AttachmentManager attachmentManager, LinkResolver linkResolver,
                                               SettingsManager settingsManager) {
        return new DefaultLinkAssistant(permissionManager, pageManager, attachmentManager, linkResolver, settingsManager);
    }

    /**
     * Registered under two names, so a lookup by either name returns the same job instance;
     * AnalyticsQueueService and AnalyticsService are resolved by type like the other parameters.
     */
    @Bean(name = {"sendServiceRocketAnalyticsSchedulerComposition", "sendAnalyticsJob"})
    public SendAnalyticsJob sendAnalyticsJob(AnalyticsQueueService analyticsQueueService, AnalyticsService analyticsService) {
        return new SendAnalyticsJob(analyticsQueueService, analyticsService);
    }
}
