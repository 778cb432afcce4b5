/*
 * Resolves the parent page parameter to a page id, using the page manager and the macro's page
 * given at construction. Blank values and ids pass through unchanged, and @self takes the macro
 * page's id. Any other text is a title, optionally prefixed by a space key and a colon, looked up
 * with the page manager.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import org.apache.commons.lang3.StringUtils;

/**
 * The parent parameter becomes a page id: {@code @self} is the macro's page, a title is looked up in the macro page's
 * space ({@code SPACEKEY:title} in another space); an id, or a page that cannot be found, stays as given.
 */
public class ParentPageParameterMapper implements ParameterMapper {

    private final PageManager pageManager;
    private final AbstractPage page;

    public ParentPageParameterMapper(PageManager pageManager, AbstractPage page) {
        this.pageManager = pageManager;
        this.page = page;
    }

    @Override
    public void map(ReportParameter parameter) {
        if (!StateReportParameters.PARENT_PAGE.getKey().equals(parameter.getKey()) || !(parameter.getValue() instanceof StringReportParameterValue)) {
            return;
        }
        StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
        String parent = value.getValue();
        // Text made only of digits is taken as an id already and is not looked up.
        if (StringUtils.isBlank(parent) || StringUtils.isNumeric(parent)) {
            return;
        }
        String pageId = null;
        if ("@self".equalsIgnoreCase(parent)) {
            pageId = page != null ? page.getIdAsString() : null;
        } else {
            String spaceKey = page != null ? page.getSpaceKey() : null;
            String title = parent;
            int colon = parent.indexOf(':');
            // A colon at index 0 is not a prefix, so ':Home' is looked up as a title in the page's
            // own space, while 'DOC:Home' looks up 'Home' in the space DOC.
            if (colon > 0) {
                spaceKey = parent.substring(0, colon).trim();
                title = parent.substring(colon + 1).trim();
            }
            // With no space key, because there is no prefix and no page, no lookup is made.
            Page parentPage = spaceKey != null ? pageManager.getPage(spaceKey, title) : null;
            pageId = parentPage != null ? parentPage.getIdAsString() : null;
        }
        // Only a found id replaces the value; otherwise the text as given stays, with its default.
        if (pageId != null) {
            parameter.setValue(new StringReportParameterValue(pageId, value.getDefaultValue()));
        }
    }
}
