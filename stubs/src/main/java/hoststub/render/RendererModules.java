// The host's renderer module loader: each <renderer-component key="..." class="..."> of the plugin descriptor joins
// the wiki renderer's components, each <transformer key="..." class="..."> the transformers the renderer of stored
// content runs before it renders (in the descriptor's order); both built by the plugin's Spring context
// (constructor autowiring).
package hoststub.render;

import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.renderer.v2.components.RendererComponent;

import hoststub.plugin.PluginDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public final class RendererModules {
    private static final Logger log = LoggerFactory.getLogger(RendererModules.class);

    private RendererModules() {
    }

    public static void register(PluginDescriptor descriptor, ApplicationContext pluginContext, HostWikiRenderer wikiRenderer,
                                HostXhtmlRenderer xhtmlRenderer) {
        List<String> keys = new ArrayList<>();
        for (Element module : descriptor.getModules("renderer-component")) {
            wikiRenderer.registerComponent(build(module, pluginContext, RendererComponent.class));
            keys.add(module.getAttribute("key"));
        }
        for (Element module : descriptor.getModules("transformer")) {
            xhtmlRenderer.registerTransformer(build(module, pluginContext, Transformer.class));
            keys.add(module.getAttribute("key"));
        }
        log.info("renderer components and transformers: {}", keys);
    }

    private static <T> T build(Element module, ApplicationContext pluginContext, Class<T> type) {
        try {
            return type.cast(pluginContext.getAutowireCapableBeanFactory().createBean(
                    Class.forName(module.getAttribute("class"), true, pluginContext.getClassLoader()), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot enable " + module.getTagName() + " " + module.getAttribute("key"), e);
        }
    }
}
