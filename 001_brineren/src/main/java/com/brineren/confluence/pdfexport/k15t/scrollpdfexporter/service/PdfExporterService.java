/*
 * Contract for exporting a page to PDF, either plainly or with template choices taken from an
 * export action model.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportResultModel;

import java.io.IOException;

public interface PdfExporterService {

    public PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage)
            throws IOException;
    /**
     * Implementations may return null instead of a result, as the default one does.
     */
    PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, PdfExportActionModel model) throws IOException;
}
