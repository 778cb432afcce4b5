/*
 * Export failure event that keeps only a text message. The Throwable constructor delegates to the
 * String one.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.model.State;

public class PdfExportErrorEvent extends AbstractPdfExportEventImpl {
    private final String errorMessage;

    public PdfExportErrorEvent(Object source, AbstractPage content, State pageState, Throwable exception) {
        // Only getMessage is kept, so the stack trace and cause are lost. A message-less exception
        // yields a null errorMessage, and a null exception throws NullPointerException.
        this(source, content, pageState, exception.getMessage());
    }

    public PdfExportErrorEvent(Object source, AbstractPage content, State pageState, String errorMessage) {
        super(source, content, pageState);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
