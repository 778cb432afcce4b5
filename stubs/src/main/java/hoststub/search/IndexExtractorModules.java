// The host's index extractor module support: each <extractor2 key="..." class="..." priority="N"/> of the plugin
// descriptor is built once at the start by the plugin's Spring context (constructor autowiring) and run by the
// host's indexer on each content it indexes, lowest priority first (no priority counts as 1000).
package hoststub.search;

import com.atlassian.confluence.plugins.index.api.Extractor2;

import hoststub.plugin.PluginDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class IndexExtractorModules {
    private static final Logger log = LoggerFactory.getLogger(IndexExtractorModules.class);

    private IndexExtractorModules() {
    }

    public static void register(PluginDescriptor descriptor, ApplicationContext pluginContext, HostConfluenceIndexer indexer) {
        AutowireCapableBeanFactory factory = pluginContext.getAutowireCapableBeanFactory();
        List<Map.Entry<Integer, Extractor2>> extractors = new ArrayList<>();
        for (Element module : descriptor.getModules("extractor2")) {
            String key = module.getAttribute("key");
            String priority = module.getAttribute("priority");
            try {
                Extractor2 extractor = (Extractor2) factory.createBean(Class.forName(module.getAttribute("class"), true, pluginContext.getClassLoader()),
                        AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                extractors.add(Map.entry(priority.isEmpty() ? 1000 : Integer.parseInt(priority.trim()), extractor));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("cannot enable extractor2 " + key, e);
            }
        }
        extractors.sort(Comparator.comparing(Map.Entry::getKey));
        indexer.setExtractors(extractors.stream().map(Map.Entry::getValue).collect(Collectors.toList()));
        log.info("index extractors: {}", extractors.stream().map(entry -> entry.getValue().getClass().getSimpleName()).collect(Collectors.toList()));
    }
}
