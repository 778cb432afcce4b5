// Stand-in for the Scroll PDF exporter plugin's export result: the exported file and whether the export succeeded.
package com.k15t.scroll.exporter.api.pdf;

import java.io.InputStream;

public interface PdfExportResult {
    InputStream getExportFileData();

    String getFilename();

    boolean isSuccessful();
}
