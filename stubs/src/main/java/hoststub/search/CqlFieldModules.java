// The host's CQL field module support: each <cql-query-field fieldName="..." key="..." class="..."/> of the plugin
// descriptor is built once at the start by the plugin's Spring context (constructor autowiring) and answers the CQL
// field of that name (the handler's own name when the module gives none) in the host's CQL search.
package hoststub.search;

import com.atlassian.querylang.fields.FieldHandler;

import hoststub.plugin.PluginDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CqlFieldModules {
    private static final Logger log = LoggerFactory.getLogger(CqlFieldModules.class);

    private CqlFieldModules() {
    }

    public static void register(PluginDescriptor descriptor, ApplicationContext pluginContext, HostCqlSearchService searchService) {
        AutowireCapableBeanFactory factory = pluginContext.getAutowireCapableBeanFactory();
        Map<String, FieldHandler> handlers = new LinkedHashMap<>();
        for (Element module : descriptor.getModules("cql-query-field")) {
            String key = module.getAttribute("key");
            try {
                FieldHandler handler = (FieldHandler) factory.createBean(Class.forName(module.getAttribute("class"), true, pluginContext.getClassLoader()),
                        AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                String fieldName = module.getAttribute("fieldName");
                handlers.put(fieldName.isEmpty() ? handler.getFieldName() : fieldName, handler);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("cannot enable cql-query-field " + key, e);
            }
        }
        searchService.setFieldHandlers(handlers);
        log.info("CQL fields: {}", handlers.keySet());
    }
}
