/*
 * Supplies the exporter's PdfExportService through the OptionalService base class. On every call,
 * get wraps whatever getService returns in a new PdfExportServiceHolder.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.brineren.confluence.ipc.OptionalService;
import com.k15t.scroll.exporter.api.pdf.PdfExportService;

public class PdfExportServiceFactory extends OptionalService<PdfExportService> {
    public PdfExportServiceFactory() {
        super(PdfExportService.class);
    }

    public PdfExportServiceHolder get() {
        PdfExportService pdfExportService = this.getService();

        return new PdfExportServiceHolder(pdfExportService);
    }
}
