/*
 * Exports the document activity of one page as CSV. execute loads the page from pageId and checks
 * that the current user can view its drafts. It then queries DocumentActivityService with a filter
 * scoped to that page and renders the activities to CSV text. With type "csvtext" it returns that
 * text through getOutputText. Otherwise CsvExportService writes it out and the returned path is
 * exposed through getReportFilePath. The collaborating services come in through setters and must
 * all be set before execute.
 */
package com.brineren.confluence.documentActivity.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.CsvExportService;
import com.brineren.confluence.workflowreports.pageactivity.DocActivityCsvServiceImpl;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentActivityExportAction
        extends ConfluenceActionSupport
{
    private final static Logger log = LoggerFactory.getLogger(DocumentActivityExportAction.class);

    private long pageId;
    /**
     * Defaults to "csv". Any value other than exactly "csvtext" takes the file-export path.
     */
    private String type = "csv";
    private String reportFilePath;
    private AbstractPage page;
    private String outputText;

    @ComponentImport
    private PageManager pageManager;
    private WorkflowPermissionManager workflowPermissionManager;
    private PageActivityCsvService pageActivityCsvService;
    private CsvExportService csvExportService;
    private DocumentActivityService documentActivityService;

    @Override
    public String execute() throws Exception
    {
        page = pageManager.getAbstractPage(pageId);
        // A missing page or a user who cannot view drafts gets the "error" result, with no query
        // run and both output fields left null.
        if ((page != null) && workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get()))
        {
            // query the document activity service for this page
            InternalDocumentActivityQuery query = new InternalDocumentActivityQuery();
            InternalDocumentActivityQueryFilter filter = new InternalDocumentActivityQueryFilter();
            // The page-scope filter limits the activity query to this pageId.
            filter.setScope(DocumentActivityQueryScope.createScopePage(pageId));
            query.setFilters(filter);
            DocumentActivityResult result = documentActivityService.get(query);
            // render the activities as CSV text
            outputText = pageActivityCsvService.getPageActivityFileContent(result.getActivities(), page, PageActivityCsvConfig.builder().skipOtherVersion(false).build());

            // The "csvtext" result returns before any file is written, so reportFilePath stays
            // null on that path.
            if (type.equals("csvtext"))
            {
                return "csvtext";
            }

            // The export receives the same CSV text kept in outputText, so both getters reflect
            // one rendering.
            reportFilePath = csvExportService.export(outputText, page);
            log.debug("Generated page workflow csv report: " + reportFilePath);

            return "success";
        }

        return "error";
    }

    public String getOutputText()
    {
        return outputText;
    }

    public String getReportFilePath()
    {
        return reportFilePath;
    }

    /**
     * pageId and type are the two values taken from the request.
     */
    @ParameterSafe
    public void setPageId(long pageId)
    {
        this.pageId = pageId;
    }

    @ParameterSafe
    public void setType(String type)
    {
        this.type = type;
    }

    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager)
    {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    public void setDocumentActivityService(DocumentActivityService documentActivityService) {
        this.documentActivityService = documentActivityService;
    }

    /**
     * Accepts only the concrete DocActivityCsvServiceImpl, though the field is declared as the
     * PageActivityCsvService interface, so injection must supply that implementation.
     */
    public void setPageActivityCsvService(DocActivityCsvServiceImpl pageActivityCsvService)
    {
        this.pageActivityCsvService = pageActivityCsvService;
    }

    public void setCsvExportService(CsvExportService csvExportService)
    {
        this.csvExportService = csvExportService;
    }
}
