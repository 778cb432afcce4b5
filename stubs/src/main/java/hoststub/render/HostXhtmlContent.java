// Stand-in for Confluence's service for stored content. The host stores wiki markup: a macro is {name:k=v|…} with,
// when a closing {name} follows, a body; updating rewrites each macro (bodies included) whose name or parameters the
// updater changed and leaves the rest of the text as it is.
package hoststub.render;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostXhtmlContent implements XhtmlContent {
    private static final Pattern UNNAMED = Pattern.compile("\\d+");

    @Override
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) {
        return update(storage == null ? "" : storage, updater);
    }

    private String update(String text, MacroDefinitionUpdater updater) {
        StringBuilder result = new StringBuilder();
        Matcher matcher = HostWikiRenderer.MACRO.matcher(text);
        int from = 0;
        while (matcher.find(from)) {
            result.append(text, from, matcher.start());
            String name = matcher.group(1);
            Map<String, Object> parameters = new LinkedHashMap<>(HostWikiRenderer.parameters(matcher.group(2)));
            MacroDefinition definition = new MacroDefinition();
            definition.setName(name);
            definition.setTypedParameters(parameters);
            MacroDefinition updated = updater.update(definition);
            boolean unchanged = updated == null
                    || (name.equals(updated.getName()) && parameters.equals(updated.getTypedParameters()));
            String newName = unchanged ? name : updated.getName();
            result.append(unchanged ? matcher.group() : tag(updated));
            String closing = "{" + name + "}";
            int close = text.indexOf(closing, matcher.end());
            if (close < 0) {
                from = matcher.end();
            } else {
                result.append(update(text.substring(matcher.end(), close), updater));
                result.append('{').append(newName).append('}');
                from = close + closing.length();
            }
        }
        result.append(text.substring(from));
        return result.toString();
    }

    private static String tag(MacroDefinition definition) {
        StringBuilder tag = new StringBuilder("{").append(definition.getName());
        String separator = ":";
        for (Map.Entry<String, String> parameter : definition.getParameters().entrySet()) {
            tag.append(separator);
            if (!UNNAMED.matcher(parameter.getKey()).matches()) {
                tag.append(parameter.getKey()).append('=');
            }
            tag.append(parameter.getValue() == null ? "" : parameter.getValue());
            separator = "|";
        }
        return tag.append('}').toString();
    }

    /** the host stores and renders bodies in wiki markup, which is its storage format: the content as it is */
    @Override
    public ContentEntityObject convertWikiBodyToStorage(ContentEntityObject content) {
        return content;
    }
}
