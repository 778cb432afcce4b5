// The host's reading of a plugin's atlassian-plugin.xml: key, name, version, i18n resources and modules.
package hoststub.plugin;

import com.atlassian.plugin.PluginInformation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PluginDescriptor extends HostPlugin {
    private final Element root;
    private final PluginInformation information = new PluginInformation();
    private final List<String> i18nResources = new ArrayList<>();

    private PluginDescriptor(Element root) {
        this.root = root;
        Element info = child(root, "plugin-info");
        // Only the version is read from plugin-info here; the plugin framework's own descriptor
        // parser also fills the PluginInformation's description, vendor and params.
        information.setVersion(info == null ? null : text(child(info, "version")));
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                i18nResources.add(resource.getAttribute("location"));
            }
        }
    }

    public static PluginDescriptor read(String resource) {
        try (InputStream in = PluginDescriptor.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("no plugin descriptor " + resource + " on the class path");
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return new PluginDescriptor(document.getDocumentElement());
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    @Override
    public String getKey() {
        return root.getAttribute("key");
    }

    @Override
    public String getName() {
        return root.getAttribute("name");
    }

    public String getVersion() {
        return information.getVersion();
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    /** i18n resources, as bundle base names (path with dots, no .properties) */
    public List<String> getI18nResources() {
        return i18nResources;
    }

    /** all module elements (every child of the root but plugin-info and resource) */
    public List<Element> getModules() {
        List<Element> result = new ArrayList<>();
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && !"plugin-info".equals(node.getNodeName()) && !"resource".equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** the modules of the descriptor that have a key */
    @Override
    public List<com.atlassian.plugin.ModuleDescriptor<?>> getModuleDescriptors() {
        List<com.atlassian.plugin.ModuleDescriptor<?>> modules = new ArrayList<>();
        for (Element module : getModules()) {
            String key = module.getAttribute("key");
            if (!key.isEmpty()) {
                modules.add(new com.atlassian.plugin.ModuleDescriptor<Void>() {
                    @Override
                    public com.atlassian.plugin.Plugin getPlugin() {
                        return PluginDescriptor.this;
                    }

                    @Override
                    public String getKey() {
                        return key;
                    }
                });
            }
        }
        return modules;
    }

    /** the module elements of one kind, such as "rest" or "xhtml-macro" */
    public List<Element> getModules(String kind) {
        return children(root, kind);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static Element child(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
