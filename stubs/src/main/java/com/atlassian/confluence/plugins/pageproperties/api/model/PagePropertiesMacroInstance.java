// Stand-in for the Confluence Page Properties plugin's model of one page properties macro: its rows by key.
package com.atlassian.confluence.plugins.pageproperties.api.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PagePropertiesMacroInstance {
    private final Map<String, PageProperty> pagePropertyReportRow;

    public PagePropertiesMacroInstance(Map<String, PageProperty> pagePropertyReportRow) {
        this.pagePropertyReportRow = Collections.unmodifiableMap(new LinkedHashMap<>(pagePropertyReportRow));
    }

    /** the macro's properties in table order, by their HTML-escaped key text */
    public Map<String, PageProperty> getPagePropertyReportRow() {
        return pagePropertyReportRow;
    }
}
