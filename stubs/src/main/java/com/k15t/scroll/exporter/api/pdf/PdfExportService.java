// Stand-in for the Scroll PDF exporter plugin's export service: builds an export request for a page and exports it.
package com.k15t.scroll.exporter.api.pdf;

import java.io.IOException;

public interface PdfExportService {
    PdfExportRequest createExportRequest(long pageId);

    PdfExportResult export(PdfExportRequest request) throws IOException;
}
