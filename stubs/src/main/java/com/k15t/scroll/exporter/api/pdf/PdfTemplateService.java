// Stand-in for the Scroll PDF exporter plugin's template service: the export templates usable in a space.
package com.k15t.scroll.exporter.api.pdf;

import java.util.List;

public interface PdfTemplateService {
    List<PdfTemplate> getTemplates(String spaceKey);
}
