// Stand-in for the create-content plugin's space blueprint: the category it is filed under.
package com.atlassian.confluence.plugins.createcontent.impl;

public class SpaceBlueprint {
    private String category;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
