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
        register(SpaceManager.class, new HostSpaceManager());
        register(PageManager.class, new HostPageManager(get(EventPublisher.class)));
        register(LabelManager.class, new HostLabelManager(get(EventPublisher.class)));
        register(WikiStyleRenderer.class, new HostWikiRenderer());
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

        pluginContext = new AnnotationConfigApplicationContext();
        pluginContext.setParent(hostContext);
        pluginContext.setClassLoader(Host.class.getClassLoader());
        pluginContext.scan(PLUGIN_PACKAGES);
        pluginContext.refresh();
        for (String name : pluginContext.getBeanDefinitionNames()) {
            Class<?> beanType = pluginContext.getType(name);
            if (beanType != null && beanType.isAnnotationPresent(ExportAsService.class)) {
                log.info("exported service {} ({})", name, beanType.getName());
            }
        }
        log.info("plugin {} {} enabled with {} beans", descriptor.getKey(), descriptor.getVersion(), pluginContext.getBeanDefinitionCount());
        return pluginContext;
    }

    public void stop() {
        if (pluginContext != null) {
            pluginContext.close();
        }
        hostContext.close();
    }
}
