// Stand-in for the Confluence Page Properties plugin's model of one property: the stored content of its value cell.
package com.atlassian.confluence.plugins.pageproperties.api.model;

public class PageProperty {
    private final String detailStorageFormat;

    public PageProperty(String detailStorageFormat) {
        this.detailStorageFormat = detailStorageFormat;
    }

    /** the value cell as stored (the host stores wiki markup) */
    public String getDetailStorageFormat() {
        return detailStorageFormat;
    }

    @Override
    public String toString() {
        return "PageProperty{" + detailStorageFormat + "}";
    }
}
