// Stand-in for the Reporting plugin's macro assistant, an OSGi service its macros share: the report a report-table is
// building on this thread (the items its reporters find, its columns), the criteria the filters in a reporter's
// body give, the item a column is rendered for, and the values of keys ("prefix:key > key ...") on an item, answered
// by the suppliers that plugins offer on the intercom and by the plugin's own "content" supplier (title of a page).
package net.customware.reporting.confluence;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.user.User;
import com.google.common.html.HtmlEscapers;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criterion;

import org.randombits.confluence.intercom.ConnectionBundle;
import org.randombits.confluence.intercom.Intercom;
import org.randombits.confluence.supplier.LocalSupplierBundle;
import org.randombits.confluence.supplier.Supplier;
import org.randombits.confluence.supplier.SupplierException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportingMacroAssistant {
    private static final Logger log = LoggerFactory.getLogger(ReportingMacroAssistant.class);

    private static final ThreadLocal<Deque<Report>> REPORTS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Deque<Criteria>> CRITERIA = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Deque<Object>> ITEMS = ThreadLocal.withInitial(ArrayDeque::new);

    private final WikiStyleRenderer renderer;
    private final Supplier contentSupplier = new ContentSupplier();

    public ReportingMacroAssistant(WikiStyleRenderer renderer) {
        this.renderer = renderer;
    }

    /** renders a report-table: its body gives the reporters and columns; a row per item, a cell per column */
    public String renderTable(String body, RenderContext context) {
        Report report = new Report();
        REPORTS.get().push(report);
        try {
            renderer.convertWikiToXHtml(context, body);
        } finally {
            REPORTS.get().pop();
        }
        StringBuilder html = new StringBuilder("<table class=\"report-table\"><tr>");
        report.columns.keySet().forEach(title -> html.append("<th>").append(escape(title)).append("</th>"));
        html.append("</tr>");
        for (Object item : report.items) {
            html.append("<tr class=\"report-row\">");
            for (String columnBody : report.columns.values()) {
                ITEMS.get().push(item);
                try {
                    html.append("<td>").append(renderer.convertWikiToXHtml(context, columnBody)).append("</td>");
                } finally {
                    ITEMS.get().pop();
                }
            }
            html.append("</tr>");
        }
        return html.append("</table>").toString();
    }

    /** adds a column to the report being built (none outside a report-table) */
    public void addColumn(String title, String body) {
        Report report = REPORTS.get().peek();
        if (report != null) {
            report.columns.put(title == null ? "" : title, body == null ? "" : body);
        }
    }

    /** the criteria the filter macros in a reporter's body give */
    public Criteria collectCriteria(String body, RenderContext context) {
        Criteria criteria = new Criteria();
        if (body != null && !body.isBlank()) {
            CRITERIA.get().push(criteria);
            try {
                renderer.convertWikiToXHtml(context, body);
            } finally {
                CRITERIA.get().pop();
            }
        }
        return criteria;
    }

    /** a filter macro's criterion, for the reporter whose body is being read (none outside one) */
    public static void addCriterion(Criterion criterion) {
        Criteria criteria = CRITERIA.get().peek();
        if (criteria != null) {
            criteria.add(criterion);
        }
    }

    /** items a reporter found, for the report being built (none outside a report-table) */
    public void report(Collection<?> items) {
        Report report = REPORTS.get().peek();
        if (report != null) {
            report.items.addAll(items);
        }
    }

    /** the item a column is rendered for, else the content the context renders */
    public Object getCurrentItem(RenderContext context) {
        Object item = ITEMS.get().peek();
        if (item == null && context instanceof com.atlassian.confluence.renderer.PageContext) {
            return ((com.atlassian.confluence.renderer.PageContext) context).getEntity();
        }
        return item;
    }

    /** the value of the keys "prefix:key > key > ..." on the item: each key asked of the value of the one before */
    public Object getValue(Object item, String keys) {
        Object value = item;
        for (String key : keys.split(">")) {
            if (value == null) {
                return null;
            }
            value = getSingleValue(value, key.trim());
        }
        return value;
    }

    private Object getSingleValue(Object context, String key) {
        int colon = key.indexOf(':');
        String prefix = colon < 0 ? null : key.substring(0, colon).trim();
        String name = colon < 0 ? key : key.substring(colon + 1).trim();
        for (Supplier supplier : getSuppliers()) {
            if (supplier.supportsPrefix(prefix) && supplier.supportsContext(context)) {
                try {
                    Object value = supplier.getValue(context, name);
                    if (value != null) {
                        return value;
                    }
                } catch (SupplierException e) {
                    log.warn("supplier {} failed on {}: {}", supplier, key, e.getMessage());
                }
            }
        }
        return null;
    }

    private List<Supplier> getSuppliers() {
        List<Supplier> suppliers = new ArrayList<>();
        suppliers.add(contentSupplier);
        for (ConnectionBundle bundle : Intercom.getBundles()) {
            if (bundle instanceof LocalSupplierBundle) {
                suppliers.addAll(((LocalSupplierBundle) bundle).getSuppliers());
            }
        }
        return suppliers;
    }

    /** a value as report-info shows it, HTML-escaped: pages by title, users by full name, lists joined */
    public String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(this::format).collect(Collectors.joining(", "));
        }
        if (value instanceof AbstractPage) {
            return escape(((AbstractPage) value).getTitle());
        }
        if (value instanceof User) {
            return escape(((User) value).getFullName());
        }
        if (value instanceof Date) {
            return escape(new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) value));
        }
        return escape(String.valueOf(value));
    }

    private static String escape(String text) {
        return HtmlEscapers.htmlEscaper().escape(text == null ? "" : text);
    }

    private static final class Report {
        private final List<Object> items = new ArrayList<>();
        private final Map<String, String> columns = new LinkedHashMap<>();
    }

    /** the Reporting plugin's own keys on content: "content:title" */
    private static final class ContentSupplier implements Supplier {
        @Override
        public boolean supportsPrefix(String prefix) {
            return "content".equalsIgnoreCase(prefix);
        }

        @Override
        public boolean supportsContext(Object context) {
            return context instanceof AbstractPage;
        }

        @Override
        public Object getValue(Object context, String key) {
            return "title".equals(key) ? ((AbstractPage) context).getTitle() : null;
        }
    }
}
