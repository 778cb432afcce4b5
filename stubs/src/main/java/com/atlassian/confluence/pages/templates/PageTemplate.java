// Stand-in for Confluence's page template: a named body of markup that new pages start from.
package com.atlassian.confluence.pages.templates;

public class PageTemplate {
    private String name;
    private String content;

    public PageTemplate() {
    }

    public PageTemplate(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
