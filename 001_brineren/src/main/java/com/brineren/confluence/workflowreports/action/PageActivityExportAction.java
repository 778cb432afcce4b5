/*
 * Exports a page's full activity history as CSV. execute loads the page by id, checks that the
 * current user may view its drafts, fetches every activity entry unfiltered and renders them to
 * CSV text. With type csvtext that text is returned through getOutputText and no file is written.
 * Otherwise the CSV service writes a file whose path is exposed through getReportFilePath. A
 * missing page or a failed check yields ERROR and leaves both outputs null.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.CsvExportService;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvServiceImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageActivityExportAction extends ConfluenceActionSupport {

    private static final Logger log = LoggerFactory.getLogger(PageActivityExportAction.class);
    private String reportFilePath;
    private long pageId;
    /**
     * Defaults to csv, which writes a file; only the exact value csvtext selects the in-memory
     * result.
     */
    private String type = "csv";

    private AbstractPage page;
    private String outputText;

    private ActivityManager activityManager;
    @ComponentImport
    private PageManager pageManager;

    private WorkflowPermissionManager workflowPermissionManager;
    private PageActivityCsvService pageActivityCsvService;
    private CsvExportService csvExportService;

    @Override
    public String execute() throws Exception {
        page = pageManager.getAbstractPage(pageId);

        //Verify permission
        if(page!=null && workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())){
            //Get the Activity for printing
            ActivityReportOptions exportOptions = new ActivityReportOptions(false, false, false, false, false, false, Integer.MAX_VALUE);
            // All hide flags are off, the sixth flag is false and there is no limit, so the export
            // covers every activity type.
            List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(page, exportOptions);

            //Get the text rendered version
            outputText = pageActivityCsvService.getPageActivityFileContent(activityReportEntries, page,  PageActivityCsvConfig.builder().skipOtherVersion(false).build());

            // Returned as its own result name, so the action mapping decides how the raw text is
            // shown; this path writes no file.
            if(type.equals("csvtext")){
                return "csvtext";
            }

            // The returned path is stored for getReportFilePath and logged at debug level.
            reportFilePath = csvExportService.export(outputText, page);
            log.debug("Generated page workflow csv report: " + reportFilePath);
            return SUCCESS;
        }
        return ERROR;
    }

    public String getOutputText(){
        return outputText;
    }

    /**
     * After execute, points to the CSV file
     *
     * @return the path of the generated CSV file
     */
    public String getReportFilePath() {
        return reportFilePath;
    }

    // =========================================================
    // Param Getters and Setters
    // =========================================================

    /**
     * Set the page id from the 'pageId' parameter
     *
     * @param pageId the id of the page to export
     */
    @ParameterSafe
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    /**
     * Set the export type from the 'type' parameter
     *
     * @param type the export type
     */
    @ParameterSafe
    public void setType(String type) {
        this.type = type;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    /**
     * The parameter is typed to the implementation class, so the injected bean must be a
     * PageActivityCsvServiceImpl, although the field holds the interface.
     */
    public void setPageActivityCsvService(PageActivityCsvServiceImpl pageActivityCsvService) {
        this.pageActivityCsvService = pageActivityCsvService;
    }

    public void setCsvExportService(CsvExportService csvExportService) {
        this.csvExportService = csvExportService;
    }
}
