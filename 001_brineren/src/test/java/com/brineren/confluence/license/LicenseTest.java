/*
 * Starts a fresh host for each test, registering a TestLicense as the PluginLicenseManager when
 * one is given, and stops it after each test. Tests change the license's fields after start and
 * read getLicenseStatus again, so the status and message reflect the current fields on every call,
 * not the values at start. The expected messages link to the plugin's page in the plugin manager,
 * built from the host's base URL.
 */
package com.brineren.confluence.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;

import hoststub.Host;
import hoststub.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.ZonedDateTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseTest {
    private HostLauncher launcher;
    private Host host;
    private String upmUrl;

    private AdhocWorkflowsLicenseManager start(TestLicense license) throws Exception {
        launcher = HostLauncher.start(0, null, started -> {
            // A null license registers nothing, which is the unlicensed case.
            if (license != null) {
                started.register(PluginLicenseManager.class, license);
            }
        });
        host = launcher.getHost();
        upmUrl = host.getBaseUrl() + "/plugins/servlet/upm?fragment=manage/com.brineren.workflow";
        return host.getPluginContext().getBean(AdhocWorkflowsLicenseManager.class);
    }

    @AfterEach
    void stop() {
        launcher.stop();
    }

    @Test
    void withoutLicenceThePluginIsTheFullEditionAndUnlicensed() throws Exception {
        // Without a licence the status is invalid and no license type is reported. The feature
        // manager still reports the workflows app under its full name.
        AdhocWorkflowsLicenseManager licenseManager = start(null);
        PluginLicenseStatus status = licenseManager.getLicenseStatus();
        assertEquals(LicenseStatus.LICENSE_STATUS_INVALID_LICENSE, status.getStatus());
        assertEquals("This app is not licensed. <a href=\"" + upmUrl + "\">Manage the licence</a>.", status.getMessageHtml());
        assertFalse(licenseManager.isLicensed());
        assertNull(licenseManager.getLicenseType());

        WorkflowsFeatureManager features = host.getPluginContext().getBean(WorkflowsFeatureManager.class);
        assertTrue(features.isWorkflowsApp());
        assertEquals(WorkflowsFeatureManager.WORKFLOWS_APP_NAME, features.getAppName(null));
        String version = host.getDescriptor().getVersion();
        // The app info is "CDM_" followed by the plugin version.
        assertEquals("CDM_" + version, host.getPluginContext().getBean(ComalaDocumentAppManager.class).getAppInfo());
    }

    @Test
    void aPaidLicenceIsOk() throws Exception {
        AdhocWorkflowsLicenseManager licenseManager = start(new TestLicense());
        assertEquals(LicenseStatus.LICENSE_STATUS_OK, licenseManager.getLicenseStatus().getStatus());
        assertTrue(licenseManager.isLicensed());
    }

    @Test
    void licenceErrorsGiveTheirStatusAndMessage() throws Exception {
        TestLicense license = new TestLicense();
        AdhocWorkflowsLicenseManager licenseManager = start(license);

        license.error = LicenseError.EXPIRED;
        license.evaluation = true;
        // EXPIRED reads as a trial expiry for an evaluation and as a plain expiry otherwise, and
        // neither counts as licensed.
        assertEquals(LicenseStatus.LICENSE_STATUS_TRIAL_EXPIRED, licenseManager.getLicenseStatus().getStatus());
        assertFalse(licenseManager.isLicensed());
        license.evaluation = false;
        assertEquals(LicenseStatus.LICENSE_STATUS_EXPIRED, licenseManager.getLicenseStatus().getStatus());

        license.error = LicenseError.USER_MISMATCH;
        PluginLicenseStatus status = licenseManager.getLicenseStatus();
        assertEquals(LicenseStatus.LICENSE_STATUS_TOO_MANY_USERS, status.getStatus());
        assertEquals("This app is licensed for 25 users but Confluence for -1. <a href=\"" + upmUrl + "\">Manage the licence</a>.", status.getMessageHtml());

        license.error = LicenseError.VERSION_MISMATCH;
        status = licenseManager.getLicenseStatus();
        // VERSION_MISMATCH maps to updates expired, and the message names the running version.
        assertEquals(LicenseStatus.LICENSE_STATUS_UPDATES_EXPIRED, status.getStatus());
        assertTrue(status.getMessageHtml().contains("version " + host.getDescriptor().getVersion() + " is not covered"));
    }

    @Test
    void anEvaluationWarnsOnlyInItsLastFiveDays() throws Exception {
        TestLicense license = new TestLicense();
        license.evaluation = true;
        license.expiry = ZonedDateTime.now().plusDays(30);
        AdhocWorkflowsLicenseManager licenseManager = start(license);

        PluginLicenseStatus status = licenseManager.getLicenseStatus();
        // Thirty days before expiry an evaluation is OK and licensed, with an empty message.
        assertEquals(LicenseStatus.LICENSE_STATUS_EVALUATION, status.getStatus());
        assertEquals("", status.getMessageHtml());
        assertTrue(licenseManager.isLicensed());

        license.expiry = ZonedDateTime.now().plusHours(60);
        // Sixty hours is 2.5 days but reads "2 days", so only whole days are shown. Twelve hours
        // reads "today".
        assertTrue(licenseManager.getLicenseStatus().getMessageHtml().startsWith("The evaluation licence of this app expires in 2 days."));
        license.expiry = ZonedDateTime.now().plusHours(12);
        assertTrue(licenseManager.getLicenseStatus().getMessageHtml().startsWith("The evaluation licence of this app expires today."));
    }
}
