// Stand-in for the Scroll PDF exporter plugin's export request: the page, the scope (e.g. "current") and the
// template to export with.
package com.k15t.scroll.exporter.api.pdf;

public interface PdfExportRequest {
    PdfExportRequest withExportScope(String exportScope);

    PdfExportRequest withTemplateId(String templateId);
}
