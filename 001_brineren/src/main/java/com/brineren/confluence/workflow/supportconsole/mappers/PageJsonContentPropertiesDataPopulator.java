/*
 * Builds a page's report entry of JSON content properties. For each key in a fixed key set, it
 * asks the Confluence content property service for that key on the target page. It keeps only the
 * properties that exist and pairs each key with its value rendered as a string. The populator
 * holds no state between calls beyond the injected service.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageJsonContentPropertiesListData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("jsonContenPropertiesDataPopulator")
public class PageJsonContentPropertiesDataPopulator implements SupportConsoleReportDataPopulator<PageJsonContentPropertiesListData, AbstractPage> {

    private final ContentPropertyService contentPropertyService;

    public PageJsonContentPropertiesDataPopulator(@ComponentImport ContentPropertyService contentPropertyService) {
        this.contentPropertyService = contentPropertyService;
    }

    @Override
    public PageJsonContentPropertiesListData populateForTarget(AbstractPage target) {
        List<PageJsonContentPropertiesListData.ContentProperty> pageContentProperties = new ArrayList<>();
        // Each key is looked up once, so the service is queried as many times as the key set has
        // entries, whether or not the page has any properties.
        for(String key : JsonContentPropertiesKeys.getAllJsonCPs()) {
            JsonContentProperty jsonContentProperty =
                contentPropertyService
                .find()
                .withContentId(target.getContentId())
                .withPropertyKey(key)
                .fetchOrNull();

            // A key the page lacks yields null and is skipped, so the result can be an empty list
            // but never holds placeholder entries.
            if(jsonContentProperty != null) {
                PageJsonContentPropertiesListData.ContentProperty contentProperty =
                        new PageJsonContentPropertiesListData.ContentProperty(jsonContentProperty.getKey(), jsonContentProperty.getValue().toString());
                pageContentProperties.add(contentProperty);
            }
        }

        return new PageJsonContentPropertiesListData(pageContentProperties);
    }
}
