// Stand-in for Confluence's XStream manager, with the real XStream: a plugin's XStream reads back the standard
// types XStream allows by default and any class of the plugin's class loader.
package hoststub.sal;

import com.atlassian.confluence.setup.xstream.ConfluenceXStream;
import com.atlassian.confluence.setup.xstream.ConfluenceXStreamManager;

import com.thoughtworks.xstream.XStream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostXStreamManager implements ConfluenceXStreamManager {
    private final Map<ClassLoader, ConfluenceXStream> xstreams = new ConcurrentHashMap<>();

    @Override
    public ConfluenceXStream getPluginXStream(ClassLoader pluginClassLoader) {
        return xstreams.computeIfAbsent(pluginClassLoader, loader -> {
            XStream xstream = new XStream();
            xstream.setClassLoader(loader);
            xstream.addPermission(type -> type != null && type.getClassLoader() == loader);
            return new ConfluenceXStream() {
                @Override
                public String toXML(Object object) {
                    return xstream.toXML(object);
                }

                @Override
                public Object fromXML(String xml) {
                    return xstream.fromXML(xml);
                }
            };
        });
    }
}
