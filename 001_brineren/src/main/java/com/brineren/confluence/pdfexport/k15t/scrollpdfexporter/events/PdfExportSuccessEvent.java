/*
 * Export success event that holds an Attachment and builds its download link on request.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.workflow.model.State;

public class PdfExportSuccessEvent extends AbstractPdfExportEventImpl {

    private final Attachment attachment;

    public PdfExportSuccessEvent(Object source, AbstractPage content, State pageState, Attachment attachment) {
        super(source, content, pageState);
        this.attachment = attachment;
    }

    public String getDownloadUrl(String baseUrl) {
        // No separator is added, so the path is appended to baseUrl exactly as given. Without an
        // attachment the result is an empty string, not null.
        return attachment != null ? (baseUrl + attachment.getDownloadPath()) : "";
    }
}
