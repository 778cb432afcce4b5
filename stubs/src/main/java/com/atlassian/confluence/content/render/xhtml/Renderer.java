// Stand-in for Confluence's renderer of stored content (the host stores wiki markup) to view HTML.
package com.atlassian.confluence.content.render.xhtml;

public interface Renderer {
    String render(String storage, ConversionContext context);
}
