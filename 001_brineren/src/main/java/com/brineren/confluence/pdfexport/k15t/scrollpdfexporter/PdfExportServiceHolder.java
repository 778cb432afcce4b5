package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.k15t.scroll.exporter.api.pdf.PdfExportService;

/**
 * Non generic wrapper for the actual PdfExportService instance from the PDF export plugin in
 * order to avoid class not found errors. Components in this plugin should get a reference to
 * {@link PdfExportServiceAccessor} instead. {@link PdfExportServiceAccessor} will then either
 * return a {@link PdfExportServiceHolder} containing an actual {@link PdfExportService} implementation, if the PDF export plugin
 * is installed. Or {@link PdfExportServiceAccessor} will return a {@link PdfExportServiceHolder} containing null, if the PDF export plugin is unavailable.
 */
public class PdfExportServiceHolder {

    /**
     * The field is typed to the export API, but nothing outside this class sees that type. Callers
     * only load it when they cast.
     */
    private final PdfExportService pdfExportService;

    public PdfExportServiceHolder(PdfExportService pdfExportService) {
        this.pdfExportService = pdfExportService;
    }

    /**
     * Returns the instance of the PdfExportService, or null if the PDF export plugin is not available.
     * To use this method one has to cast the return value to a PdfExportService from the PDF plugin.
     *
     * @return The instance of the PdfExportService, null if the PDF export plugin is not available.
     */
    public Object getPdfExportService() {
        // Returned as Object so callers can compile and load without the export API. Check for
        // null before casting to PdfExportService.
        return pdfExportService;
    }
}
