// Stand-in for the Confluence Page Properties plugin's service: reads the page properties macros ({details}…{details})
// of the content's body (wiki markup in the host). Each table row of a macro is a property: the first cell is its
// key (the cell's text, HTML-escaped), the second its value as stored; rows with fewer than two cells are skipped.
package hoststub.pageproperties;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroInstance;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroReport;
import com.atlassian.confluence.plugins.pageproperties.api.model.PageProperty;
import com.atlassian.confluence.plugins.pageproperties.api.service.PagePropertiesService;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostPagePropertiesService implements PagePropertiesService {
    private static final Pattern START = Pattern.compile("\\{details(?::[^}]*)?}");
    private static final String END = "{details}";

    @Override
    public PagePropertiesMacroReport getReportFromContent(ContentEntityObject content) {
        List<PagePropertiesMacroInstance> instances = new ArrayList<>();
        String body = content == null ? null : content.getBodyAsString();
        if (body != null) {
            Matcher start = START.matcher(body);
            int from = 0;
            while (start.find(from)) {
                int end = body.indexOf(END, start.end());
                if (end < 0) {
                    break;
                }
                instances.add(new PagePropertiesMacroInstance(properties(body.substring(start.end(), end))));
                from = end + END.length();
            }
        }
        return new PagePropertiesMacroReport(instances);
    }

    /** the rows of the wiki table in the macro body; a line that is not a row continues the row above */
    private static Map<String, PageProperty> properties(String table) {
        List<List<String>> rows = new ArrayList<>();
        boolean inRow = false;
        for (String line : table.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("|")) {
                rows.add(cells(trimmed));
                inRow = true;
            } else if (trimmed.isEmpty()) {
                inRow = false;
            } else if (inRow) {
                List<String> row = rows.get(rows.size() - 1);
                List<String> more = cells("|" + trimmed);
                if (!row.isEmpty() && !more.isEmpty()) {
                    row.set(row.size() - 1, row.get(row.size() - 1) + "\n" + more.get(0));
                    row.addAll(more.subList(1, more.size()));
                }
            }
        }
        Map<String, PageProperty> properties = new LinkedHashMap<>();
        for (List<String> row : rows) {
            if (row.size() >= 2 && !row.get(0).isEmpty()) {
                properties.put(StringEscapeUtils.escapeHtml4(row.get(0)), new PageProperty(row.get(1)));
            }
        }
        return properties;
    }

    /** "||key|value|": cells start at "|" or "||" (a heading); a "|" inside [link|…] or {macro:a|b} is text */
    private static List<String> cells(String row) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = null;
        int brackets = 0;
        int braces = 0;
        for (int i = 0; i < row.length(); i++) {
            char c = row.charAt(i);
            if (c == '|' && brackets == 0 && braces == 0) {
                if (cell != null) {
                    cells.add(cell.toString().trim());
                }
                cell = new StringBuilder();
                if (i + 1 < row.length() && row.charAt(i + 1) == '|') {
                    i++;
                }
                continue;
            }
            if (c == '\\' && i + 1 < row.length()) {
                cell.append(c).append(row.charAt(++i));
                continue;
            }
            if (c == '[') {
                brackets++;
            } else if (c == ']' && brackets > 0) {
                brackets--;
            } else if (c == '{') {
                braces++;
            } else if (c == '}' && braces > 0) {
                braces--;
            }
            cell.append(c);
        }
        if (cell != null && !cell.toString().isBlank()) {
            cells.add(cell.toString().trim());
        }
        return cells;
    }
}
