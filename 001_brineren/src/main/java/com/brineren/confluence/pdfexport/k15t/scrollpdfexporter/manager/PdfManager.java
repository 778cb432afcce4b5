/*
 * Contract for rendering a page to PDF and attaching it to that page, returning the stored
 * attachment; the handler picks the overload by whether the model names a template.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.manager;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.workflow.WorkflowException;

import java.io.IOException;

/**
 *
 * Interface for attach a pdf generate with k15t api to
 * a confluence page
 *
 */
public interface PdfManager
{
    public Attachment attachCurrentVersionPDF(AbstractPage abstractPage )
			throws IOException, WorkflowException;

    /**
     * Takes the action model so the export can apply its template; it throws WorkflowException for
     * a null page or a failed export.
     */
    public Attachment attachCurrentVersionPDF(AbstractPage abstractPage,
    		PdfExportActionModel model) throws IOException, WorkflowException;

}
