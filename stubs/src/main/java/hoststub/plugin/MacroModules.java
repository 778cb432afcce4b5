// The host's macro module loader: each <macro name="..." class="..."> of the plugin descriptor is built by the
// plugin's Spring context (constructor and setter autowiring) and registered with the wiki renderer by name.
package hoststub.plugin;

import com.atlassian.renderer.v2.macro.Macro;

import hoststub.render.HostWikiRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public final class MacroModules {
    private static final Logger log = LoggerFactory.getLogger(MacroModules.class);

    private MacroModules() {
    }

    public static void register(PluginDescriptor descriptor, ApplicationContext pluginContext, HostWikiRenderer renderer) {
        AutowireCapableBeanFactory factory = pluginContext.getAutowireCapableBeanFactory();
        List<String> names = new ArrayList<>();
        for (Element module : descriptor.getModules("macro")) {
            String name = module.getAttribute("name");
            try {
                Class<?> type = Class.forName(module.getAttribute("class"), true, pluginContext.getClassLoader());
                Macro macro = (Macro) factory.autowire(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                factory.autowireBeanProperties(macro, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
                renderer.registerMacro(name, macro::execute);
                names.add(name);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("cannot enable macro module " + name, e);
            }
        }
        log.info("macros: {}", names);
    }
}
