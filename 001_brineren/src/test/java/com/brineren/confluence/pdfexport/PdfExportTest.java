/*
 * Runs queued PDF exports through the plugin's persistent queue job and checks the result on the
 * page and in the published events. It then checks how the plugin lists export templates for a
 * space and resolves a template name. Events are caught by an inner listener registered with the
 * host's event publisher, which appends them to a shared list. The assertions read that list by
 * position and expect one event per job, in the order the jobs were queued.
 */
package com.brineren.confluence.pdfexport;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service.DefaultPdfTemplateExportIntegrationService;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor.JobType;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

import hoststub.content.HostAttachmentManager;
import hoststub.scheduler.HostScheduler;
import hoststub.scroll.HostScrollPdfExporter;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The queued PDF export of a page: the exporter's file is attached to the page, and the outcome is published as a
 * success or error event; and the exporter's templates as the plugin lists and looks them up.
 */
class PdfExportTest extends HostedPluginTest {
    /**
     * Filled by the listener below; JUnit's default per-method test instance gives each test a
     * fresh, empty list.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Non-static, so its handlers can add to the enclosing test's list; each annotated method
     * takes one event type.
     */
    public class ExportEvents {
        @EventListener
        public void onSuccess(PdfExportSuccessEvent event) {
            events.add(event);
        }

        @EventListener
        public void onError(PdfExportErrorEvent event) {
            events.add(event);
        }
    }

    @Test
    void aQueuedExportAttachesThePagesPdfAndReportsWhatFailed() throws Exception {
        start(true, "{workflow:name=Manuals}{state:Draft}{state}{workflow}");
        host.get(EventPublisher.class).register(new ExportEvents());
        long pageId = createPage("alice", "Manual", null);

        QueuedJobManager queue = bean(QueuedJobManager.class);
        // Three jobs: a page id that does not exist (pageId + 1000), the real page with an unknown
        // template, and the real page with no template.
        queue.addToQueue(JobType.PDF_EXPORT_ACTION, new PdfExportActionModel(pageId + 1000, null));
        queue.addToQueue(JobType.PDF_EXPORT_ACTION, new PdfExportActionModel(pageId, "no-such-template"));
        queue.addToQueue(JobType.PDF_EXPORT_ACTION, new PdfExportActionModel(pageId, null));
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(JobId.of("workflowsPersistentQueueJobConfig"));

        Attachment pdf = host.get(AttachmentManager.class).getAttachment(page(pageId), "Manual.pdf");
        // Version 2 because both exports that found the page attached a file under the same name.
        // The unknown-template export came first, which is why its error message links to version
        // 1.
        assertEquals(2, pdf.getVersion());
        assertEquals("application/pdf", pdf.getMediaType());
        String file = new String(((HostAttachmentManager) host.get(AttachmentManager.class)).getAttachmentData(pdf).readAllBytes(), StandardCharsets.UTF_8);
        // The stored bytes are read as UTF-8 text and hold the page title as a heading and the
        // body "draft" that createPage gives every page.
        assertTrue(file.contains("<h1>Manual</h1>") && file.contains("draft"), file);
        // The recorded file size must equal the stored byte count.
        assertEquals(file.getBytes(StandardCharsets.UTF_8).length, pdf.getFileSize());

        assertEquals(3, events.size());
        PdfExportErrorEvent missing = (PdfExportErrorEvent) events.get(0);
        // The missing page yields no state, since there is no page to take a workflow state from.
        assertNull(missing.getState());
        assertEquals("The page to export to PDF was not found.", missing.getErrorMessage());
        PdfExportErrorEvent badTemplate = (PdfExportErrorEvent) events.get(1);
        // The unknown-template error still carries the page's Draft state.
        assertEquals("Draft", badTemplate.getState().getName());
        assertTrue(badTemplate.getErrorMessage().contains("/download/attachments/" + pageId + "/Manual.pdf?version=1"), badTemplate.getErrorMessage());
        PdfExportSuccessEvent exported = (PdfExportSuccessEvent) events.get(2);
        assertEquals(pageId, exported.getContent().getId());
        // The success event's download URL is the base URL plus the attachment's download path.
        assertEquals(host.getBaseUrl() + pdf.getDownloadPath(), exported.getDownloadUrl(host.getBaseUrl()));
    }

    @Test
    void theExportTemplatesOfASpaceAreListedAndANameResolvesToItsTemplate() throws Exception {
        // Two templates in different spaces are added to the host's exporter.
        start(true, null);
        ((HostScrollPdfExporter) host.get(PdfTemplateService.class)).addTemplate("DOC", "doc-manual", "Manual");
        ((HostScrollPdfExporter) host.get(PdfTemplateService.class)).addTemplate("OTHER", "other-manual", "Other");
        DefaultPdfTemplateExportIntegrationService templates = bean(DefaultPdfTemplateExportIntegrationService.class);

        List<PdfTemplateExportIntegrationModel> listed = templates.retrieveAllTemplates("DOC");
        // Only DOC's own template is listed, after the exporter's default template.
        assertEquals(List.of(HostScrollPdfExporter.DEFAULT_TEMPLATE_ID, "doc-manual"),
                listed.stream().map(PdfTemplateExportIntegrationModel::getTemplateId).collect(Collectors.toList()));
        assertEquals(Optional.of("DOC"), listed.get(1).getSpaceKey());
        // A template resolves by its display name or by its id. A name that belongs to another
        // space falls back to the default template id.
        assertEquals("doc-manual", templates.getTemplateId("Manual", "DOC"));
        assertEquals("doc-manual", templates.getTemplateId("doc-manual", "DOC"));
        assertEquals(HostScrollPdfExporter.DEFAULT_TEMPLATE_ID, templates.getTemplateId("Other", "DOC"));
    }
}
