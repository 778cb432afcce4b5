// Stand-in for Confluence's service for stored content: rewriting the macros of a body, converting wiki bodies.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;

public interface XhtmlContent {
    /** the body with each macro replaced by what the updater returns for it */
    String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater)
            throws XhtmlException;

    /** the content with its body in storage format */
    ContentEntityObject convertWikiBodyToStorage(ContentEntityObject content);
}
