// Stand-in for the Reporting plugin installed in the host (key net.customware.confluence.plugin.reporting): its
// services (the macro assistant, the licence checker) and its macros:
//   {report-table}...{report-table}           a table: the reporters in the body find the rows, report-columns the
//                                             cells (rendered for each row's item);
//   {report-column:title=T}...{report-column} a column;
//   {report-info:prefix:key > key}            the value of the keys on the row's item (else the page);
//   {content-reporter:space=KEY}...{content-reporter}  the current pages of the space (default: the page's own), by
//                                             title, that pass the filters in its body;
//   {local-reporter:prefix:key > key}...{local-reporter} the items the keys give on the row's item (else the page)
//                                             that pass the filters in its body.
package hoststub.reporting;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.PluginAccessor;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;

import hoststub.Host;
import hoststub.plugin.HostPlugin;
import hoststub.plugin.HostPluginAccessor;
import hoststub.render.HostWikiRenderer;

import net.customware.reporting.confluence.ReportingMacroAssistant;
import net.customware.reporting.confluence.license.LicenseChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class HostReportingPlugin {
    public static final String KEY = "net.customware.confluence.plugin.reporting";

    private HostReportingPlugin() {
    }

    public static void install(Host host) {
        HostWikiRenderer renderer = host.getRenderer();
        ReportingMacroAssistant assistant = new ReportingMacroAssistant(renderer);
        host.register(ReportingMacroAssistant.class, assistant);
        host.register(LicenseChecker.class, new LicenseChecker());
        ((HostPluginAccessor) host.get(PluginAccessor.class)).install(HostPlugin.of(KEY, "Reporting"));

        renderer.registerMacro("report-table", (parameters, body, context) -> assistant.renderTable(body, context));
        renderer.registerMacro("report-column", (parameters, body, context) -> {
            assistant.addColumn(parameters.get("title"), body);
            return "";
        });
        renderer.registerMacro("report-info", (parameters, body, context) ->
                assistant.format(assistant.getValue(assistant.getCurrentItem(context), key(parameters))));
        renderer.registerMacro("local-reporter", (parameters, body, context) -> {
            Object value = assistant.getValue(assistant.getCurrentItem(context), key(parameters));
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else if (value != null) {
                items.add(value);
            }
            report(assistant, items, body, context);
            return "";
        });
        renderer.registerMacro("content-reporter", (parameters, body, context) -> {
            String spaceKey = parameters.getOrDefault("space", "@self");
            if ("@self".equals(spaceKey)) {
                spaceKey = context instanceof PageContext ? ((PageContext) context).getSpaceKey() : null;
            }
            Space space = spaceKey == null ? null : host.get(SpaceManager.class).getSpace(spaceKey);
            List<Object> items = new ArrayList<>();
            if (space != null) {
                host.get(PageManager.class).getPages(space, true).stream().sorted(Comparator.comparing(AbstractPage::getTitle))
                        .forEach(items::add);
            }
            report(assistant, items, body, context);
            return "";
        });
    }

    private static String key(Map<String, String> parameters) {
        return parameters.getOrDefault("0", parameters.getOrDefault("key", ""));
    }

    private static void report(ReportingMacroAssistant assistant, List<Object> items, String body, com.atlassian.renderer.RenderContext context) {
        Criteria criteria = assistant.collectCriteria(body, context);
        assistant.report(items.stream().filter(criteria::matches).collect(Collectors.toList()));
    }
}
