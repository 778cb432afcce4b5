// The host's REST module support: a <rest> module of the plugin descriptor serves, through Jersey, the compiled
// @Path classes (and @Provider classes) of its <package>s at /rest/<path>/<version>, with JSON through Jackson 1. The
// plugin's Spring context builds each resource (autowired by constructor, as the plugin's REST module would). An
// anonymous request gets 401 unless the resource or its method allows anonymous access (@UnrestrictedAccess,
// @AnonymousAllowed).
package hoststub.http;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCManagedComponentProvider;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import hoststub.plugin.PluginDescriptor;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.core.MethodParameter;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import java.lang.annotation.Annotation;
import javax.ws.rs.ext.Provider;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RestModule {
    private final String key;
    private final String path;
    private final List<String> packages;
    private final Set<Class<?>> resources = new LinkedHashSet<>();
    private final Set<Class<?>> providers = new LinkedHashSet<>();

    private RestModule(Element module, ClassLoader classLoader) {
        this.key = module.getAttribute("key");
        this.path = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version");
        this.packages = PluginDescriptor.children(module, "package").stream().map(element -> element.getTextContent().trim()).toList();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (String name : packages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(name)) {
                Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader);
                (type.isAnnotationPresent(Path.class) ? resources : providers).add(type);
            }
        }
    }

    public static List<RestModule> read(PluginDescriptor descriptor, ClassLoader classLoader) {
        List<RestModule> modules = new ArrayList<>();
        for (Element module : descriptor.getModules("rest")) {
            modules.add(new RestModule(module, classLoader));
        }
        return modules;
    }

    public String getKey() {
        return key;
    }

    /** the path the module is served at, such as /rest/cw/1 */
    public String getPath() {
        return path;
    }

    public List<String> getPackages() {
        return packages;
    }

    public Set<Class<?>> getResources() {
        return resources;
    }

    /** Jersey serving the module; Jersey refuses to start without a resource class, so check getResources() first */
    public ServletContainer servlet(AutowireCapableBeanFactory pluginBeans) {
        Set<Class<?>> classes = new LinkedHashSet<>(resources);
        classes.addAll(providers);
        DefaultResourceConfig config = new DefaultResourceConfig(classes);
        config.getSingletons().add(new JacksonJsonProvider());
        config.getResourceFilterFactories().add((ResourceFilterFactory) RestModule::signInFilter);
        return new ServletContainer(config) {
            @Override
            protected void initiate(com.sun.jersey.api.core.ResourceConfig resourceConfig, WebApplication application) {
                application.initiate(resourceConfig, new PluginComponents(pluginBeans, classes));
            }
        };
    }

    private static List<ResourceFilter> signInFilter(AbstractMethod method) {
        if (allowsAnonymous(method.getAnnotations()) || allowsAnonymous(method.getResource().getAnnotations())) {
            return null;
        }
        ResourceFilter filter = new ResourceFilter() {
            @Override
            public com.sun.jersey.spi.container.ContainerRequestFilter getRequestFilter() {
                return request -> {
                    if (AuthenticatedUserThreadLocal.get() == null) {
                        throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
                    }
                    return request;
                };
            }

            @Override
            public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() {
                return null;
            }
        };
        return List.of(filter);
    }

    /**
     * Annotations are matched by simple name only, so an annotation called UnrestrictedAccess or
     * AnonymousAllowed from any package lifts the sign-in check, whereas the REST plugin module
     * looks for its own annotation types.
     */
    private static boolean allowsAnonymous(Annotation[] annotations) {
        return Arrays.stream(annotations).map(annotation -> annotation.annotationType().getSimpleName())
                .anyMatch(name -> name.equals("UnrestrictedAccess") || name.equals("AnonymousAllowed"));
    }

    /** builds the module's resource and provider classes through the plugin's Spring context, once per request */
    private record PluginComponents(AutowireCapableBeanFactory beans, Set<Class<?>> classes) implements IoCComponentProviderFactory {
        @Override
        public IoCManagedComponentProvider getComponentProvider(Class<?> type) {
            return getComponentProvider(null, type);
        }

        @Override
        public IoCManagedComponentProvider getComponentProvider(ComponentContext context, Class<?> type) {
            if (!classes.contains(type)) {
                return null;
            }
            return new IoCManagedComponentProvider() {
                @Override
                public Object getInstance() {
                    // a resource that also marks a no-argument constructor for JAX-RS (@Inject) is built through
                    // its @Autowired constructor: the plugin's Spring sees only that one
                    Constructor<?> autowired = Arrays.stream(type.getConstructors())
                            .filter(constructor -> constructor.isAnnotationPresent(Autowired.class)).findFirst().orElse(null);
                    if (autowired == null) {
                        return beans.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                    }
                    Object[] arguments = new Object[autowired.getParameterCount()];
                    for (int i = 0; i < arguments.length; i++) {
                        arguments[i] = beans.resolveDependency(new DependencyDescriptor(new MethodParameter(autowired, i), true), type.getName());
                    }
                    return beans.initializeBean(BeanUtils.instantiateClass(autowired, arguments), type.getName());
                }

                @Override
                public ComponentScope getScope() {
                    return ComponentScope.PerRequest;
                }

                @Override
                public Object getInjectableInstance(Object instance) {
                    return instance;
                }
            };
        }
    }
}
