/*
 * Follows the same pattern as the export factory, here for the exporter's PdfTemplateService. The
 * OptionalService base receives the service class, and each get call wraps the current getService
 * result in a new holder.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.brineren.confluence.ipc.OptionalService;
import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

public class PdfTemplateExportIntegrationServiceFactory extends OptionalService<PdfTemplateService> {
    public PdfTemplateExportIntegrationServiceFactory() {
        super(PdfTemplateService.class);
    }

    public PdfTemplateExportIntegrationServiceHolder get() {
        PdfTemplateService pdfTemplateService= this.getService();

        return new PdfTemplateExportIntegrationServiceHolder(pdfTemplateService);
    }
}
