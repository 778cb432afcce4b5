package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.List;

import lombok.Data;

/**
 * Support data with a page's JSON content properties (the report data of its workflows, tasks, read confirmations
 * and parameters), written to page_json_content_properties_data.txt and logged as "page JSON content properties".
 */
@Data
public class PageJsonContentPropertiesListData implements SupportData {

    private final List<ContentProperty> contentProperties;

    @Override
    public String getLogClassName() {
        return "page JSON content properties";
    }

    @Override
    public String getFilename() {
        return "page_json_content_properties_data.txt";
    }

    /**
     * A property's key and its JSON value.
     */
    @Data
    public static class ContentProperty {
        private final String key;
        private final String value;
    }
}
