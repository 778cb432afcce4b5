package com.brineren.confluence.license;

/**
 * Listing of licensing states
 */
public enum LicenseStatus {
    LICENSE_STATUS_OK (""),
    LICENSE_STATUS_UPDATES_EXPIRED ("adhocworkflows.mp.license.maintenanceexpired"),
    LICENSE_STATUS_TOO_MANY_USERS ("adhocworkflows.mp.license.usermismatch"),
    LICENSE_STATUS_TOO_MANY_NODES ("approvalsworkflow.license.too-many-nodes"),
    LICENSE_STATUS_AWOL ("approvalsworkflow.license.no.license"),
    LICENSE_STATUS_INVALID_LICENSE ("adhocworkflows.mp.license.unlicensed"),
    /**
     * The two trial-expired states share one message key, so users see the same text for both.
     */
    LICENSE_STATUS_TRIAL_EXPIRED("adhocworkflows.mp.license.trial.expired"),
    LICENSE_STATUS_TRIAL_EXPIRED_STARTER_AVAILABLE("adhocworkflows.mp.license.trial.expired"),
    LICENSE_STATUS_EVALUATION("adhocworkflows.mp.license.evaluation"),
    LICENSE_STATUS_EXPIRED("adhocworkflows.mp.license.expired");

    /**
     * This is an i18n key. makeLicenseStatus fills its placeholders with arguments that depend on
     * the status.
     */
    private final String messageKey;

    private LicenseStatus(final String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * Retrieve the i18n message key to use in a response to a client.
     *
     * @return the message key in the application's i18n file.
     */
    public String getMessageKey() {
        return messageKey;
    }
}
