// Stand-in for the Confluence Page Properties plugin's report of the page properties macros of one piece of content.
package com.atlassian.confluence.plugins.pageproperties.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PagePropertiesMacroReport {
    private final List<PagePropertiesMacroInstance> macroInstances;

    public PagePropertiesMacroReport(List<PagePropertiesMacroInstance> macroInstances) {
        this.macroInstances = Collections.unmodifiableList(new ArrayList<>(macroInstances));
    }

    /** every page properties macro of the content, in the order they appear */
    public List<PagePropertiesMacroInstance> getAllMacroInstances() {
        return macroInstances;
    }
}
