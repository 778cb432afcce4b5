package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

import java.io.InputStream;

/**
 * The outcome of a PDF export: the file's content, size, media type and name, and whether the
 * export succeeded.
 */
public class PdfExportResultModel {

    private InputStream content;
    private Integer fileSize;
    private String mediaType;
    private String filename;
    private boolean successful;

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    /**
     * Null when the export gave no file.
     */
    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
