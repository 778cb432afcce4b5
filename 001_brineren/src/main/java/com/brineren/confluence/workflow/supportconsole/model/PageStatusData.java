/*
 * Holds a page's published status text as support-console data, named "page status" in logs and
 * paired with the file name page_status_data.txt.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PageStatusData implements SupportData {

    private final String publishedPageStatus;

    @Override
    public String getLogClassName() {
        return "page status";
    }

    @Override
    public String getFilename() {
        return "page_status_data.txt";
    }
}
