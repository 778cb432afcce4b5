// The host's web-item module support: each <web-item key="..." section="..." weight="N"> of the plugin descriptor
// with its <label key="..."/>, its <link linkId="...">/path?pageId=$page.id</link> (Velocity, with $page, $space and
// $user) and its <condition class="..." invert="true|false"><param name="..." value="..."/></condition>s. Each
// condition is built once at the start by the plugin's Spring context (constructor autowiring) and given its params
// through init; an item shows when all its conditions pass for the screen's context.
package hoststub.plugin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.message.I18nResolver;

import hoststub.Host;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class WebItemModules {
    private static final Logger log = LoggerFactory.getLogger(WebItemModules.class);

    private final List<WebItem> items = new ArrayList<>();
    private final I18nResolver i18n;
    private final VelocityEngine velocity = new VelocityEngine();

    public WebItemModules(Host host) {
        this.i18n = host.get(I18nResolver.class);
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
        velocity.init();
        AutowireCapableBeanFactory factory = host.getPluginContext().getAutowireCapableBeanFactory();
        ClassLoader loader = host.getPluginContext().getClassLoader();
        for (Element module : host.getDescriptor().getModules("web-item")) {
            String key = module.getAttribute("key");
            List<ItemCondition> conditions = new ArrayList<>();
            // Only direct <condition> children are read, so a <conditions type="OR"> group is not
            // looked at, unlike the plugin framework, which evaluates such nested condition
            // groups.
            for (Element element : PluginDescriptor.children(module, "condition")) {
                try {
                    Condition condition = (Condition) factory.createBean(Class.forName(element.getAttribute("class"), true, loader),
                            AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                    Map<String, String> params = new HashMap<>();
                    for (Element param : PluginDescriptor.children(element, "param")) {
                        params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
                    }
                    condition.init(params);
                    conditions.add(new ItemCondition(condition, Boolean.parseBoolean(element.getAttribute("invert"))));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("cannot enable web-item " + key + ": condition " + element.getAttribute("class"), e);
                }
            }
            Element label = PluginDescriptor.child(module, "label");
            Element link = PluginDescriptor.child(module, "link");
            items.add(new WebItem(key, module.getAttribute("section"),
                    module.getAttribute("weight").isEmpty() ? 0 : Integer.parseInt(module.getAttribute("weight").trim()),
                    label == null ? key : label.getAttribute("key"), link == null ? "" : link.getTextContent().trim(),
                    link == null || link.getAttribute("linkId").isEmpty() ? key : link.getAttribute("linkId"), conditions));
        }
        log.info("web-items: {}", items.stream().map(WebItem::key).collect(Collectors.toList()));
    }

    /**
     * The items of the section (or of its subsections "section/...") that show on the screen, by weight, with their
     * label in the user's language and their link rendered.
     *
     * @param parameters the request's parameters
     */
    public List<ShownItem> getItems(String section, AbstractPage page, Space space, ConfluenceUser user, Map<String, String[]> parameters) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("page", page);
        context.put("space", space);
        context.put("user", user);
        context.put(BaseConfluenceCondition.CONTEXT_KEY, new DefaultWebInterfaceContext(page, space, new LinkedHashMap<>(parameters)));
        List<ShownItem> shown = new ArrayList<>();
        items.stream()
                .filter(item -> item.section().equals(section) || item.section().startsWith(section + "/"))
                .sorted(Comparator.comparingInt(WebItem::weight))
                .filter(item -> item.conditions().stream().allMatch(condition -> condition.condition().shouldDisplay(context) != condition.invert()))
                .forEach(item -> shown.add(new ShownItem(item.linkId(), i18n.getText(item.labelKey()), render(item.link(), context))));
        return shown;
    }

    private String render(String link, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        velocity.evaluate(new VelocityContext(new HashMap<>(context)), writer, "web-item link", link);
        return writer.toString();
    }

    private record ItemCondition(Condition condition, boolean invert) {
    }

    private record WebItem(String key, String section, int weight, String labelKey, String link, String linkId, List<ItemCondition> conditions) {
    }

    public record ShownItem(String linkId, String label, String link) {
    }
}
