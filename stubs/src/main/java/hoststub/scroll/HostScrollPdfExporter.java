// Stand-in for the Scroll PDF exporter plugin's export and template services, without a PDF engine: the exported
// "PDF" of a page is its current body rendered for the "pdf" output under its title, as HTML, named after the page.
// The templates are kept in memory: one global default template, and those added per space. An export with a
// template id that is neither global nor of the page's space fails, its file holding the reason.
package hoststub.scroll;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.google.common.html.HtmlEscapers;
import com.k15t.scroll.exporter.api.pdf.PdfExportRequest;
import com.k15t.scroll.exporter.api.pdf.PdfExportResult;
import com.k15t.scroll.exporter.api.pdf.PdfExportService;
import com.k15t.scroll.exporter.api.pdf.PdfTemplate;
import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class HostScrollPdfExporter implements PdfExportService, PdfTemplateService {
    public static final String DEFAULT_TEMPLATE_ID = "com.k15t.scroll.pdf.default-template-documentation";

    private final PageManager pageManager;
    private final Renderer renderer;
    private final List<PdfTemplate> templates = new CopyOnWriteArrayList<>();

    public HostScrollPdfExporter(PageManager pageManager, Renderer renderer) {
        this.pageManager = pageManager;
        this.renderer = renderer;
        templates.add(new Template(DEFAULT_TEMPLATE_ID, "Documentation", null));
    }

    /** adds a template of the space, or a global one for a null space key */
    public void addTemplate(String spaceKey, String id, String name) {
        templates.add(new Template(id, name, spaceKey));
    }

    @Override
    public List<PdfTemplate> getTemplates(String spaceKey) {
        return templates.stream()
                .filter(template -> !template.getSpaceKey().isPresent() || template.getSpaceKey().get().equals(spaceKey))
                .collect(Collectors.toList());
    }

    @Override
    public PdfExportRequest createExportRequest(long pageId) {
        return new Request(pageId);
    }

    @Override
    public PdfExportResult export(PdfExportRequest exportRequest) throws IOException {
        Request request = (Request) exportRequest;
        AbstractPage page = pageManager.getAbstractPage(request.pageId);
        if (page == null) {
            throw new IOException("no page " + request.pageId);
        }
        String filename = page.getTitle() + ".pdf";
        String templateId = request.templateId == null ? DEFAULT_TEMPLATE_ID : request.templateId;
        if (getTemplates(page.getSpaceKey()).stream().noneMatch(template -> template.getId().equals(templateId))) {
            return new Result(("no export template " + templateId + " in space " + page.getSpaceKey()).getBytes(StandardCharsets.UTF_8), filename, false);
        }
        // The file holds HTML, not a PDF, even though its name ends in .pdf, whereas the real
        // exporter produces a PDF document. Only this page's own body is rendered.
        String body = renderer.render(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext(), "pdf"));
        String title = HtmlEscapers.htmlEscaper().escape(page.getTitle());
        String document = "<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body>\n<h1>" + title + "</h1>\n"
                + body + "\n</body></html>\n";
        return new Result(document.getBytes(StandardCharsets.UTF_8), filename, true);
    }

    private static final class Request implements PdfExportRequest {
        private final long pageId;
        private String exportScope = "current";
        private String templateId;

        private Request(long pageId) {
            this.pageId = pageId;
        }

        @Override
        public PdfExportRequest withExportScope(String scope) {
            // The scope is kept only for toString, and export renders the single page whatever
            // scope is asked for.
            this.exportScope = scope;
            return this;
        }

        @Override
        public PdfExportRequest withTemplateId(String id) {
            this.templateId = id;
            return this;
        }

        @Override
        public String toString() {
            return "PdfExportRequest{page=" + pageId + ", scope=" + exportScope + ", template=" + templateId + "}";
        }
    }

    private static final class Result implements PdfExportResult {
        private final byte[] data;
        private final String filename;
        private final boolean successful;

        private Result(byte[] data, String filename, boolean successful) {
            this.data = data;
            this.filename = filename;
            this.successful = successful;
        }

        @Override
        public InputStream getExportFileData() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }
    }

    private static final class Template implements PdfTemplate {
        private final String id;
        private final String name;
        private final String spaceKey;

        private Template(String id, String name, String spaceKey) {
            this.id = id;
            this.name = name;
            this.spaceKey = spaceKey;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<String> getSpaceKey() {
            return Optional.ofNullable(spaceKey);
        }
    }
}
