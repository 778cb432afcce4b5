/*
 * Declares the content operations the migration relies on: finding pages with workflows in a
 * space, listing spaces whose activity CSVs are not yet attached, and reading and writing a
 * space's attach-task status. It also covers building a page's activity CSV and attaching CSVs to
 * a page or as a zip.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public interface CloudMigrationContentService {
    List<Long> getPagesWithWorkflow(Long spaceId);

    List<ContentActivityCSVWorkflowRecord> getSpacesWithNoCSVAttachments(List<String> spaceIdList);
    AttachActivityTaskRecord getStatus(String spaceKey);

    void setStatus(String spaceKey, AttachActivityTaskRecord attachActivityTaskRecord);

    void attachCsvToPage(long pageId);

    List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(List<String> spaceIdList);

    String getPageCsv(Long pageId);

    /**
     * Keys of pageActivityCsvList are page ids and values are the CSV text to package for each
     * page.
     */
    void attachZipToHomePage(String spaceKey, HashMap<Long,String> pageActivityCsvList) throws IOException;
}
