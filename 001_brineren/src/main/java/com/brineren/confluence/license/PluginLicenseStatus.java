package com.brineren.confluence.license;

/**
 * Describes the state of the license as far as the UI needs to know it.
 */
public class PluginLicenseStatus {
    /**
     * Fixed at construction. The message starts as null and is only filled in afterwards by
     * makeLicenseStatus.
     */
    private final LicenseStatus status;
    private String messageHtml;

    /**
     * Creates a new bean for returning to the client.
     *
     * @param status  the license status.
     */
    public PluginLicenseStatus(LicenseStatus status) {
        this.status = status;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public String getMessageHtml() {
        return messageHtml;
    }

    public void setMessageHtml(String messageHtml) {
        this.messageHtml = messageHtml;
    }
}
