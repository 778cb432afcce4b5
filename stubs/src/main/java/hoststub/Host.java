// The host stand-in: creates the stand-ins of the host's services, reads the plugin descriptor and builds the
// plugin's Spring context as the spring scanner would (scans com.brineren and net.customware, host services
// supplied by type, @ExportAsService beans offered back to the host).
package hoststub;

import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.spring.container.ContainerManager;

import hoststub.content.HostLabelManager;
import hoststub.content.HostPageManager;
import hoststub.content.HostSpaceManager;
import hoststub.event.HostEventPublisher;
import hoststub.plugin.HostPluginAccessor;
import hoststub.plugin.PluginDescriptor;
import hoststub.render.HostWikiRenderer;
import hoststub.sal.HostApplicationProperties;
import hoststub.sal.HostBandanaManager;
import hoststub.sal.HostI18nResolver;
import hoststub.upm.UnlicensedPluginLicenseManager;
import hoststub.user.HostUserAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import java.beans.Introspector;
import java.util.LinkedHashMap;
import java.util.Map;

public class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    public static final String[] PLUGIN_PACKAGES = {"com.brineren", "net.customware"};

    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final PluginDescriptor descriptor;
    private final String baseUrl;
    private AnnotationConfigApplicationContext pluginContext;

    /**
     * @param baseUrl the URL the host is served at
     */
    public Host(String baseUrl) {
        this.baseUrl = baseUrl;
        this.descriptor = PluginDescriptor.read("atlassian-plugin.xml");
        register(com.atlassian.upm.api.license.PluginLicenseManager.class, new UnlicensedPluginLicenseManager(descriptor.getKey()));
        register(com.atlassian.plugin.PluginAccessor.class, new HostPluginAccessor(descriptor));
        register(com.atlassian.sal.api.ApplicationProperties.class, new HostApplicationProperties(this));
        register(com.atlassian.bandana.BandanaManager.class, new HostBandanaManager());
        register(com.atlassian.sal.api.message.I18nResolver.class, new HostI18nResolver(descriptor.getI18nResources()));
        register(EventPublisher.class, new HostEventPublisher());
        register(UserAccessor.class, new HostUserAccessor());
        register(com.atlassian.crowd.embedded.api.CrowdService.class, new hoststub.user.HostCrowdService((HostUserAccessor) get(UserAccessor.class)));
        register(com.atlassian.confluence.status.service.SystemInformationService.class, new hoststub.settings.HostSystemInformationService());
        register(SpaceManager.class, new HostSpaceManager());
        register(PageManager.class, new HostPageManager(get(EventPublisher.class)));
        register(com.atlassian.confluence.core.ContentEntityManager.class, new hoststub.content.HostContentEntityManager(get(PageManager.class)));
        register(LabelManager.class, new HostLabelManager(get(EventPublisher.class), get(SpaceManager.class)));
        register(WikiStyleRenderer.class, new HostWikiRenderer());
        // the host's embed macro: {embed:file|version=N} shows the attachment of the rendered page at that version
        getRenderer().registerMacro("embed", (parameters, body, context) -> com.atlassian.renderer.v2.components.EmbeddedRendererComponent.embed(
                context instanceof com.atlassian.confluence.renderer.PageContext ? ((com.atlassian.confluence.renderer.PageContext) context).getEntity() : null,
                parameters.get("0"), parameters.get("version")));
        register(com.atlassian.confluence.core.ContentPropertyManager.class, new hoststub.content.HostContentPropertyManager());
        register(com.atlassian.confluence.languages.LocaleManager.class, new hoststub.settings.HostLocaleManager());
        register(com.atlassian.confluence.core.FormatSettingsManager.class, new hoststub.settings.HostFormatSettingsManager());
        register(com.atlassian.confluence.util.longrunning.LongRunningTaskManager.class, new hoststub.task.HostLongRunningTaskManager());
        register(com.atlassian.sal.api.transaction.TransactionTemplate.class, new hoststub.sal.HostTransactionTemplate());
        register(com.atlassian.confluence.api.service.accessmode.AccessModeService.class, new hoststub.settings.HostAccessModeService(get(EventPublisher.class)));
        register(com.atlassian.sal.api.features.DarkFeatureManager.class, new hoststub.sal.HostDarkFeatureManager());
        register(com.atlassian.sal.api.net.RequestFactory.class, new hoststub.sal.HostRequestFactory());
        register(com.atlassian.sal.api.net.TrustedRequestFactory.class, new hoststub.sal.HostTrustedRequestFactory());
        register(com.atlassian.confluence.pages.AttachmentManager.class, new hoststub.content.HostAttachmentManager());
        register(com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor.class, new hoststub.sal.HostTransactionalHostContextAccessor());
        register(com.atlassian.confluence.security.SpacePermissionManager.class, new hoststub.security.HostSpacePermissionManager(get(UserAccessor.class)));
        register(com.atlassian.confluence.core.ContentPermissionManager.class, new hoststub.security.HostContentPermissionManager());
        register(com.atlassian.confluence.security.PermissionManager.class, new hoststub.security.HostPermissionManager(get(UserAccessor.class), get(com.atlassian.confluence.security.SpacePermissionManager.class), get(com.atlassian.confluence.core.ContentPermissionManager.class)));
        register(com.atlassian.cache.CacheManager.class, new hoststub.cache.HostCacheManager());
        // the REST API's content and JSON content properties
        register(com.atlassian.confluence.api.service.content.ContentService.class, new hoststub.content.HostContentService(get(PageManager.class),
                get(com.atlassian.confluence.security.PermissionManager.class)));
        register(com.atlassian.confluence.api.service.content.ContentPropertyService.class, new hoststub.content.HostContentPropertyService(get(PageManager.class),
                get(com.atlassian.confluence.security.PermissionManager.class), get(com.atlassian.confluence.api.service.accessmode.AccessModeService.class)));
        register(com.atlassian.confluence.schedule.managers.ScheduledJobManager.class, new hoststub.scheduler.HostScheduler());
        register(com.atlassian.confluence.search.ConfluenceIndexer.class, new hoststub.search.HostConfluenceIndexer());
        // search: the v2 search manager, the lookup of its results' handles and the CQL search service over it
        register(com.atlassian.confluence.search.v2.SearchManager.class, new hoststub.search.HostSearchManager(get(SpaceManager.class), get(PageManager.class),
                get(com.atlassian.confluence.security.PermissionManager.class), (hoststub.search.HostConfluenceIndexer) get(com.atlassian.confluence.search.ConfluenceIndexer.class)));
        register(com.atlassian.confluence.core.persistence.AnyTypeDao.class, new hoststub.search.HostAnyTypeDao(get(PageManager.class)));
        register(com.atlassian.confluence.api.service.search.CQLSearchService.class, new hoststub.search.HostCqlSearchService(
                (hoststub.search.HostSearchManager) get(com.atlassian.confluence.search.v2.SearchManager.class), get(UserAccessor.class),
                get(com.atlassian.confluence.api.service.content.ContentPropertyService.class)));
        register(com.atlassian.confluence.util.i18n.I18NBeanFactory.class, new hoststub.sal.HostI18NBeanFactory(get(com.atlassian.sal.api.message.I18nResolver.class)));
        register(com.atlassian.sal.api.rdbms.TransactionalExecutorFactory.class, new hoststub.db.HostTransactionalExecutorFactory());
        register(com.atlassian.confluence.persistence.EntityManagerProvider.class, new hoststub.db.HostEntityManagerProvider());
        register(com.atlassian.renderer.RendererConfiguration.class, new hoststub.render.HostRendererConfiguration(this));
        register(com.atlassian.confluence.setup.xstream.ConfluenceXStreamManager.class, new hoststub.sal.HostXStreamManager());
        register(com.atlassian.confluence.user.PersonalInformationManager.class, new hoststub.user.HostPersonalInformationManager());
        register(com.atlassian.config.bootstrap.AtlassianBootstrapManager.class, new hoststub.settings.HostBootstrapManager());
        register(com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager.class, new hoststub.content.HostDownloadResourceManager(
                java.nio.file.Paths.get(get(com.atlassian.config.bootstrap.AtlassianBootstrapManager.class).getFilePathProperty("struts.multipart.saveDir"))));
        register(com.atlassian.activeobjects.external.ActiveObjects.class, new hoststub.ao.HostActiveObjects(descriptor.getKey()));
        register(com.atlassian.confluence.content.render.xhtml.Renderer.class, new hoststub.render.HostXhtmlRenderer(get(WikiStyleRenderer.class), get(UserAccessor.class)));
        register(com.atlassian.confluence.xhtml.api.XhtmlContent.class, new hoststub.render.HostXhtmlContent());
        register(com.atlassian.webresource.api.WebResourceManager.class, new hoststub.render.HostWebResourceManager());
        register(com.atlassian.confluence.plugins.pageproperties.api.service.PagePropertiesService.class, new hoststub.pageproperties.HostPagePropertiesService());
        register(com.atlassian.core.task.MultiQueueTaskManager.class, new hoststub.task.HostMultiQueueTaskManager());
        // mail: the "mail" task queue, run by a host job, and the mail server whose mail lands in the host's outbox
        register(com.atlassian.mail.server.MailServerManager.class, new hoststub.mail.HostMailServerManager("confluence@localhost"));
        com.atlassian.mail.MailFactory.setServerManager(get(com.atlassian.mail.server.MailServerManager.class));
        hoststub.mail.HostMailServerManager.installMailQueue(get(com.atlassian.core.task.MultiQueueTaskManager.class),
                (hoststub.scheduler.HostScheduler) get(com.atlassian.confluence.schedule.managers.ScheduledJobManager.class));
        register(com.atlassian.confluence.pages.CommentManager.class, new hoststub.content.HostCommentManager());
        register(com.atlassian.confluence.plugin.services.VelocityHelperService.class, new hoststub.render.HostVelocityHelperService());
        register(com.atlassian.confluence.setup.settings.GlobalSettingsManager.class, new hoststub.settings.HostGlobalSettingsManager(baseUrl));
        register(com.atlassian.renderer.v2.SubRenderer.class, new hoststub.render.HostSubRenderer(get(WikiStyleRenderer.class)));
        register(com.atlassian.confluence.themes.ThemeManager.class, new hoststub.settings.HostThemeManager());
        // notifications and audit: groups, page and space watchers, in-app notifications, the audit log
        register(com.atlassian.user.GroupManager.class, new hoststub.user.HostGroupManager(get(UserAccessor.class)));
        register(com.atlassian.confluence.mail.notification.NotificationManager.class, new hoststub.watch.HostNotificationManager());
        register(com.atlassian.mywork.service.NotificationService.class, new hoststub.mywork.HostNotificationService());
        register(com.atlassian.audit.api.AuditService.class, new hoststub.audit.HostAuditService());
        // the Scroll PDF exporter plugin's export and template services
        hoststub.scroll.HostScrollPdfExporter scrollPdfExporter = new hoststub.scroll.HostScrollPdfExporter(get(PageManager.class),
                get(com.atlassian.confluence.content.render.xhtml.Renderer.class));
        register(com.k15t.scroll.exporter.api.pdf.PdfExportService.class, scrollPdfExporter);
        register(com.k15t.scroll.exporter.api.pdf.PdfTemplateService.class, scrollPdfExporter);
        // the ServiceRocket analytics of the host: the events queue up and the analytics job logs them
        register(com.servicerocket.analytics.confluence.cron.AnalyticsQueueService.class, new com.servicerocket.analytics.confluence.cron.AnalyticsQueueService());
        register(com.servicerocket.analytics.confluence.AnalyticsService.class, new hoststub.analytics.HostAnalyticsService(
                get(com.servicerocket.analytics.confluence.cron.AnalyticsQueueService.class)));
        // XSRF tokens of the actions' forms and links; the cloud migration assistant (its tables, checks and transfers)
        register(com.atlassian.xwork.XsrfTokenGenerator.class, new hoststub.http.HostXsrfTokenGenerator());
        register(hoststub.migration.HostMigrationAssistant.class, new hoststub.migration.HostMigrationAssistant(this));
        // the Reporting plugin installed beside the plugin: its services and macros
        hoststub.reporting.HostReportingPlugin.install(this);
        // the host's own licence: unlimited users, reported as -1
        com.atlassian.license.LicenseManager.getInstance().setLicense("CONF", () -> -1);
    }

    /**
     * Puts a host service in place (or replaces the default stand-in) before the plugin starts.
     */
    public final <T> void register(Class<T> type, T service) {
        if (pluginContext != null) {
            throw new IllegalStateException("the plugin has started");
        }
        services.put(type, service);
    }

    public <T> T get(Class<T> type) {
        Object service = services.get(type);
        if (service == null && pluginContext != null) {
            return pluginContext.getBean(type);
        }
        return type.cast(service);
    }

    public HostUserAccessor getUserAccessor() {
        return (HostUserAccessor) get(UserAccessor.class);
    }

    public HostSpaceManager getSpaceManager() {
        return (HostSpaceManager) get(SpaceManager.class);
    }

    public HostPageManager getPageManager() {
        return (HostPageManager) get(PageManager.class);
    }

    public HostLabelManager getLabelManager() {
        return (HostLabelManager) get(LabelManager.class);
    }

    public HostWikiRenderer getRenderer() {
        return (HostWikiRenderer) get(WikiStyleRenderer.class);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public PluginDescriptor getDescriptor() {
        return descriptor;
    }

    public AnnotationConfigApplicationContext getPluginContext() {
        return pluginContext;
    }

    /**
     * Enables the plugin: builds its Spring context from the scanned packages with the host services as parent.
     */
    public AnnotationConfigApplicationContext startPlugin() {
        DefaultListableBeanFactory hostFactory = hostContext.getDefaultListableBeanFactory();
        services.forEach((type, service) -> hostFactory.registerSingleton(Introspector.decapitalize(type.getSimpleName()), service));
        hostContext.refresh();
        ContainerManager.setContainer(hostFactory);
        hoststub.plugin.HostBundle.serve(hostFactory);

        pluginContext = new AnnotationConfigApplicationContext();
        pluginContext.setParent(hostContext);
        pluginContext.setClassLoader(Host.class.getClassLoader());
        pluginContext.scan(PLUGIN_PACKAGES);
        hoststub.plugin.AoModules.register(descriptor, Host.class.getClassLoader(), (hoststub.ao.HostActiveObjects) get(com.atlassian.activeobjects.external.ActiveObjects.class));
        pluginContext.refresh();
        // This loop only logs each bean whose class bears @ExportAsService, whereas the spring
        // scanner in a real host registers such beans as OSGi services.
        for (String name : pluginContext.getBeanDefinitionNames()) {
            Class<?> beanType = pluginContext.getType(name);
            if (beanType != null && beanType.isAnnotationPresent(ExportAsService.class)) {
                log.info("exported service {} ({})", name, beanType.getName());
            }
        }
        hoststub.plugin.MacroModules.register(descriptor, pluginContext, getRenderer());
        hoststub.render.RendererModules.register(descriptor, pluginContext, getRenderer(),
                (hoststub.render.HostXhtmlRenderer) get(com.atlassian.confluence.content.render.xhtml.Renderer.class));
        hoststub.search.IndexExtractorModules.register(descriptor, pluginContext, (hoststub.search.HostConfluenceIndexer) get(com.atlassian.confluence.search.ConfluenceIndexer.class));
        hoststub.search.CqlFieldModules.register(descriptor, pluginContext, (hoststub.search.HostCqlSearchService) get(com.atlassian.confluence.api.service.search.CQLSearchService.class));
        hoststub.scheduler.HostScheduler scheduler = (hoststub.scheduler.HostScheduler) get(com.atlassian.confluence.schedule.managers.ScheduledJobManager.class);
        hoststub.scheduler.JobConfigModules.register(descriptor, pluginContext, scheduler);
        scheduler.start();
        hoststub.plugin.HostPlugin.publishEnabled(descriptor, descriptor.getModules().size(), get(EventPublisher.class));
        get(EventPublisher.class).publish(new com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent(this));
        log.info("plugin {} {} enabled with {} beans", descriptor.getKey(), descriptor.getVersion(), pluginContext.getBeanDefinitionCount());
        return pluginContext;
    }

    public void stop() {
        ((hoststub.scheduler.HostScheduler) get(com.atlassian.confluence.schedule.managers.ScheduledJobManager.class)).stop();
        ((hoststub.task.HostLongRunningTaskManager) get(com.atlassian.confluence.util.longrunning.LongRunningTaskManager.class)).stop();
        if (pluginContext != null) {
            pluginContext.close();
        }
        hostContext.close();
        ((hoststub.db.HostEntityManagerProvider) get(com.atlassian.confluence.persistence.EntityManagerProvider.class)).close();
        hoststub.db.HostDatabase.get().clear();
    }
}
