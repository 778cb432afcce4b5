// The host's web-panel module support: each <web-panel key="..." location="..." weight="N"> of the plugin
// descriptor with its <context-provider class="..."><param name="..." value="..."/></context-provider> and its
// <resource type="velocity" name="view" location="..."/>. The context provider is built once at the start by the
// plugin's Spring context (constructor autowiring) and given its params through init; a screen renders the panels
// of a location, by weight, each view with the context the provider makes from the screen's context.
package hoststub.plugin;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.ContextProvider;

import hoststub.Host;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class WebPanelModules {
    private static final Logger log = LoggerFactory.getLogger(WebPanelModules.class);

    private final List<WebPanel> panels = new ArrayList<>();

    public WebPanelModules(Host host) {
        AutowireCapableBeanFactory factory = host.getPluginContext().getAutowireCapableBeanFactory();
        ClassLoader loader = host.getPluginContext().getClassLoader();
        for (Element module : host.getDescriptor().getModules("web-panel")) {
            String key = module.getAttribute("key");
            String view = PluginDescriptor.children(module, "resource").stream()
                    .filter(resource -> "view".equals(resource.getAttribute("name")))
                    .map(resource -> resource.getAttribute("location")).findFirst().orElse(null);
            if (view == null) {
                throw new IllegalStateException("web-panel " + key + " has no view resource");
            }
            ContextProvider provider = null;
            Element providerElement = PluginDescriptor.child(module, "context-provider");
            if (providerElement != null) {
                try {
                    provider = (ContextProvider) factory.createBean(Class.forName(providerElement.getAttribute("class"), true, loader),
                            AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                    Map<String, String> params = new HashMap<>();
                    for (Element param : PluginDescriptor.children(providerElement, "param")) {
                        params.put(param.getAttribute("name"), param.getAttribute("value"));
                    }
                    provider.init(params);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("cannot enable web-panel " + key, e);
                }
            }
            String weight = module.getAttribute("weight");
            panels.add(new WebPanel(key, module.getAttribute("location"), weight.isEmpty() ? 100 : Integer.parseInt(weight.trim()),
                    provider, view));
        }
        log.info("web-panels: {}", panels.stream().map(WebPanel::key).collect(Collectors.toList()));
    }

    /** the views of the location's panels, rendered for the screen's context (page, space, user, ...), by weight */
    public String render(String location, Map<String, Object> context) {
        StringBuilder html = new StringBuilder();
        panels.stream().filter(panel -> panel.location().equals(location)).sorted(Comparator.comparingInt(WebPanel::weight))
                .forEach(panel -> {
                    Map<String, Object> viewContext = new HashMap<>(context);
                    if (panel.provider() != null) {
                        viewContext = panel.provider().getContextMap(viewContext);
                    }
                    html.append(VelocityUtils.getRenderedTemplate(panel.view(), viewContext));
                });
        return html.toString();
    }

    private record WebPanel(String key, String location, int weight, ContextProvider provider, String view) {
    }
}
