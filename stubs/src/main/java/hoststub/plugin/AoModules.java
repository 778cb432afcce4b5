// The host's ActiveObjects module loader: the entities of each <ao key="..."><entity>class</entity>...</ao> of the
// plugin descriptor get their tables (migrate), after which the ActiveObjects service reports itself initialized.
// It runs before the plugin's beans start, so they find their tables; a descriptor without <ao> modules migrates
// nothing and still initializes the service.
package hoststub.plugin;

import hoststub.ao.HostActiveObjects;

import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public final class AoModules {
    private static final Logger log = LoggerFactory.getLogger(AoModules.class);

    private AoModules() {
    }

    @SuppressWarnings("unchecked")
    public static void register(PluginDescriptor descriptor, ClassLoader classLoader, HostActiveObjects activeObjects) {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element module : descriptor.getModules("ao")) {
            String key = module.getAttribute("key");
            for (Element entity : PluginDescriptor.children(module, "entity")) {
                String name = entity.getTextContent().trim();
                try {
                    Class<?> type = Class.forName(name, true, classLoader);
                    if (!RawEntity.class.isAssignableFrom(type)) {
                        throw new IllegalStateException("ao module " + key + ": " + name + " is no ActiveObjects entity");
                    }
                    entities.add((Class<? extends RawEntity<?>>) type);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("ao module " + key + ": no entity class " + name, e);
                }
            }
        }
        activeObjects.migrate(entities.toArray(new Class[0]));
        log.info("ActiveObjects entities: {} (tables {}*)", entities.stream().map(Class::getName).toList(),
                activeObjects.getTablePrefix());
    }
}
