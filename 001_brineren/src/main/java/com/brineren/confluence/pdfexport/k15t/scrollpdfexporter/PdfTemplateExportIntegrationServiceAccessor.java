package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

/**
 * Non generic interface that allows components to access the PdfTemplateService from the
 * PDF export plugin in a safe way, even if this plugin is not installed, to avoid class not found
 * errors. {@link PdfTemplateExportIntegrationServiceHolder} then contains the actual service if the PDF export plugin is installed.
 */
public interface PdfTemplateExportIntegrationServiceAccessor {
    /**
     * The default implementation returns null instead of a holder when the export plugin classes
     * can't be loaded.
     */
    PdfTemplateExportIntegrationServiceHolder getPdfTemplateExportIntegrationServiceHolder();

}
