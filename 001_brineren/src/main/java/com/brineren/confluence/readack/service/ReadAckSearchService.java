/*
 * Checks whether any read-ack record belongs to a page in a given space. All records are fetched
 * and their page ids deduplicated. Each page is then looked up through PageManager, and its space
 * key is compared with the given one.
 */
package com.brineren.confluence.readack.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Questions about read confirmations across pages.
 */
@Component
public class ReadAckSearchService {

    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final PageManager pageManager;

    public ReadAckSearchService(ReadAckRecordAccessor readAckRecordAccessor, @ComponentImport PageManager pageManager) {
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.pageManager = pageManager;
    }

    /**
     * True when a page of the space has ever had a read confirmation.
     */
    public boolean spaceHasReadAck(String spaceKey) {
        // Empty criteria fetch every record; pages that cannot be found are skipped, and the
        // stream stops at the first page in the space.
        return readAckRecordAccessor.search(new ReadAckSearchCriteria()).stream()
                .map(BaseReadAckRecord::getPageId).distinct()
                .map(pageManager::getAbstractPage).filter(Objects::nonNull)
                .map(AbstractPage::getSpaceKey)
                .anyMatch(spaceKey::equals);
    }
}
