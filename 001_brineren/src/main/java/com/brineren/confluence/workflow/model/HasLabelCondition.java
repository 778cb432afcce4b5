package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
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
        AbstractPage page = valueStore.getPage();
        if (page == null || getValue() == null) {
            return false;
        }
        for (String name : getValue().split(",")) {
            for (Label label : page.getLabels()) {
                if (label.getName().equalsIgnoreCase(name.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}
