// Stand-in for the Scroll PDF exporter plugin's export template: its id, name, and the space it belongs to (empty
// for a global template).
package com.k15t.scroll.exporter.api.pdf;

import java.util.Optional;

public interface PdfTemplate {
    String getId();

    String getName();

    Optional<String> getSpaceKey();
}
