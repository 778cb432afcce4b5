/*
 * Holds a page's storage format text as support-console data, named "page storage format" in logs
 * and paired with the file name page_storage_format_data.txt.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PageStorageFormatData implements SupportData {

    private final String storageFormat;

    @Override
    public String getLogClassName() {
        return "page storage format";
    }

    @Override
    public String getFilename() {
        return "page_storage_format_data.txt";
    }
}
