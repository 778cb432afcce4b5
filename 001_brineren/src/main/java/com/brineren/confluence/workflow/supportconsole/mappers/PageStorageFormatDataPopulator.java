/*
 * Copies a page's body text, as the page returns it from getBodyAsString, unchanged into a new
 * storage-format report object on each call; the populator keeps no state and needs no injected
 * services.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageStorageFormatData;

import org.springframework.stereotype.Component;

@Component("pageStorageFormatDataPopulator")
public class PageStorageFormatDataPopulator implements SupportConsoleReportDataPopulator<PageStorageFormatData, AbstractPage> {
    @Override
    public PageStorageFormatData populateForTarget(AbstractPage page) {
        return PageStorageFormatData.builder()
                .storageFormat(page.getBodyAsString())
                .build();
    }
}
