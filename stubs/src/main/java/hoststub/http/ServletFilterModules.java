// The host's servlet-filter module loader: each <servlet-filter key="..." class="..." weight="N"> of the plugin
// descriptor is built by the plugin's Spring context (constructor autowiring) and filters the requests its
// <url-pattern>s match, after the host's sign-in, in the order of the weights (lower first).
package hoststub.http;

import hoststub.Host;
import hoststub.plugin.PluginDescriptor;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public final class ServletFilterModules {
    private static final Logger log = LoggerFactory.getLogger(ServletFilterModules.class);

    private ServletFilterModules() {
    }

    public static void register(Host host, ServletContextHandler context) {
        AutowireCapableBeanFactory factory = host.getPluginContext().getAutowireCapableBeanFactory();
        List<Element> modules = new ArrayList<>(host.getDescriptor().getModules("servlet-filter"));
        modules.sort(Comparator.comparingInt(module -> module.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(module.getAttribute("weight").trim())));
        List<String> keys = new ArrayList<>();
        for (Element module : modules) {
            String key = module.getAttribute("key");
            try {
                Filter filter = (Filter) factory.createBean(Class.forName(module.getAttribute("class"), true, host.getPluginContext().getClassLoader()),
                        AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                FilterHolder holder = new FilterHolder(filter);
                holder.setName(key);
                FilterMapping mapping = new FilterMapping();
                mapping.setFilterName(key);
                mapping.setPathSpecs(PluginDescriptor.children(module, "url-pattern").stream().map(e -> e.getTextContent().trim()).toArray(String[]::new));
                // Each filter runs on REQUEST dispatch only, and the module's location attribute
                // and dispatcher elements are ignored, unlike the plugin framework, which honours
                // both.
                mapping.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
                context.getServletHandler().addFilter(holder, mapping);
                keys.add(key + " " + String.join(", ", mapping.getPathSpecs()));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("cannot enable servlet-filter " + key, e);
            }
        }
        log.info("servlet filters: {}", keys);
    }
}
