// Stand-in for Confluence's page: a page with a parent page and child pages.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private List<Page> children = new ArrayList<>();

    @Override
    public String getType() {
        return "page";
    }

    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }

    public List<Page> getChildren() {
        return children;
    }

    public void addChild(Page child) {
        children.add(child);
        child.setParent(this);
    }

    /** a copy without children: children belong to the current version */
    @Override
    public Object clone() {
        Page copy = (Page) super.clone();
        copy.children = new ArrayList<>();
        return copy;
    }
}
