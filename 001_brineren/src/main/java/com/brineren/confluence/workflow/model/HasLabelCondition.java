package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;

/**
 * Holds when the page carries one of the listed labels (comma separated).
 */
public class HasLabelCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "haslabel";

    public HasLabelCondition(boolean negate, String labels) {
        super(negate, labels);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected boolean test(ValueStore valueStore) {
        return hasAnyLabel(valueStore.getPage(), getValue());
    }

    /**
     * Whether the page has one of the comma separated labels (ignoring case); false without a page
     * or labels.
     */
    public static boolean hasAnyLabel(AbstractPage page, String labels) {
        if (page == null || labels == null) {
            return false;
        }
        for (String name : MiscUtils.splitAndTrim(labels)) {
            for (Label label : page.getLabels()) {
                if (label.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
