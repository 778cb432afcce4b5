// Stand-in for Confluence's parsed label name: a valid label name, in lower case, ready to become a label.
package com.atlassian.confluence.labels;

public class ParsedLabelName {
    private final String name;

    ParsedLabelName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Label toLabel() {
        return new Label(name);
    }
}
