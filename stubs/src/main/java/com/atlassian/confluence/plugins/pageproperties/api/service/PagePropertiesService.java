// Stand-in for the Confluence Page Properties plugin's service: the page properties macros of a piece of content.
package com.atlassian.confluence.plugins.pageproperties.api.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroReport;

public interface PagePropertiesService {
    /** the page properties macros in the content's body, in the order they appear */
    PagePropertiesMacroReport getReportFromContent(ContentEntityObject content);
}
