package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;

/**
 * A queued PDF export of a page: the page to export and, optionally, the export template to use
 * (null or blank for the exporter's default).
 */
public class PdfExportActionModel implements QueuedJobModel {

    private Long contentId;
    private String templateId;

    public PdfExportActionModel() {
    }

    public PdfExportActionModel(Long contentId, String templateId) {
        this.contentId = contentId;
        this.templateId = templateId;
    }

    public Long getContentId() {
        return contentId;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public String toString() {
        return "PdfExportActionModel{contentId=" + contentId + ", templateId=" + templateId + "}";
    }
}
