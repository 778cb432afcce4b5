package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

/**
 * Non generic wrapper for the actual PdfTemplateService instance from the PDF export plugin in
 * order to avoid class not found errors. Components in this plugin should get a reference to
 * {@link PdfTemplateExportIntegrationServiceAccessor} instead. {@link PdfTemplateExportIntegrationServiceAccessor} will then either
 * return a {@link PdfTemplateExportIntegrationServiceHolder} containing an actual {@link PdfTemplateService} implementation,
 * if the PDF export plugin is installed, or otherwise, it will return a {@link PdfTemplateExportIntegrationServiceHolder} containing null.
 */
public class PdfTemplateExportIntegrationServiceHolder {

    /**
     * Typed to the export API internally. Only the Object-returning getter is exposed, so callers
     * don't need the class at load time.
     */
    private final PdfTemplateService pdfTemplateService;

    public PdfTemplateExportIntegrationServiceHolder(PdfTemplateService pdfTemplateService) {
        this.pdfTemplateService = pdfTemplateService;
    }

    /**
     * When the PDF export plugin is installed, it will return a valid instance of PdfTemplateService.
     * Otherwise, it will return null.
     *
     * To use this method one has to cast the return value to a PdfTemplateService from the PDF plugin.
     *
     * @return The instance of the PdfTemplateService, null if the PDF export plugin is not available.
     */
    public Object getPdfTemplateService() {
        // The return type is Object on purpose. Callers cast to PdfTemplateService only after a
        // null check, and only when the export plugin is present.
        return pdfTemplateService;
    }
}
