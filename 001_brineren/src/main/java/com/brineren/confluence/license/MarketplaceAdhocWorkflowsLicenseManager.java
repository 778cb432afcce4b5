/*
 * Maps this plug-in's UPM licence onto a LicenseStatus value and a ready-to-show HTML message.
 * getLicenseStatus reads the licence and classifies it by its error, or else by its evaluation and
 * validity flags. It hands the chosen status to makeLicenseStatus, which fills in the message from
 * the i18n bean. The message arguments include the UPM manage URL, user counts, the plug-in
 * version or the days left in a trial. isLicensed reduces that status to a yes or no. No state is
 * kept between calls: the licence is read from the licence manager each time, and expiry checks
 * compare against the current clock.
 */
package com.brineren.confluence.license;

import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.i18n.ComalaI18nBean;

import java.net.URI;
import java.time.Duration;
import java.util.Date;

import org.springframework.stereotype.Component;

import static com.brineren.confluence.license.LicenseStatus.LICENSE_STATUS_EVALUATION;
import static com.brineren.confluence.license.LicenseStatus.LICENSE_STATUS_EXPIRED;
import static com.brineren.confluence.license.LicenseStatus.LICENSE_STATUS_INVALID_LICENSE;
import static com.brineren.confluence.license.LicenseStatus.LICENSE_STATUS_OK;
import static com.brineren.confluence.license.LicenseStatus.LICENSE_STATUS_TOO_MANY_USERS;
import static com.brineren.confluence.license.LicenseStatus.LICENSE_STATUS_TRIAL_EXPIRED;
import static com.brineren.confluence.license.LicenseStatus.LICENSE_STATUS_UPDATES_EXPIRED;

@Component
public class MarketplaceAdhocWorkflowsLicenseManager implements AdhocWorkflowsLicenseManager {
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final ApplicationProperties applicationProperties;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final ComalaI18nBean comalaI18nBean;

    /**
     * The window before expiry in which an evaluation licence shows the about-to-expire message:
     * five days in milliseconds (432,000,000). It is public and not final, and getDaysLeft also
     * derives its one-day divisor from it, so changing it changes both.
     */
    public static long ABOUT_TO_EXPIRE_OFFSET_MS = Duration.ofDays(5).toMillis();

    public MarketplaceAdhocWorkflowsLicenseManager(@ComponentImport final PluginLicenseManager licenseManager,
                                                   @ComponentImport final PluginAccessor pluginAccessor,
                                                   @ComponentImport final ApplicationProperties applicationProperties,
                                                   WorkflowsFeatureManager workflowsFeatureManager,
                                                   ComalaI18nBean comalaI18nBean) {
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * Quick method to determine whether the plug-in is licensed.
     *
     * @return true if the license status is OK or evaluation.
     */
    @Override
    public boolean isLicensed() {
        // Only OK and EVALUATION count as licensed; every other status, and a null status, gives
        // false.
        PluginLicenseStatus status = getLicenseStatus();
        return status != null && (status.getStatus() == LICENSE_STATUS_OK || status.getStatus() == LicenseStatus.LICENSE_STATUS_EVALUATION);
    }

    /**
     * Determine the plug-in license status. And raise the appropriate messages in recognised cases.
     *
     * @return the {@link PluginLicenseStatus} bean including messaging.
     */
    @Override
    public PluginLicenseStatus getLicenseStatus() {
        // Stays null only when the licence reports an error whose value is null; every other path
        // assigns a status.
        PluginLicenseStatus status = null;
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            if (pluginLicense.getError().isDefined()) {
                LicenseError error = pluginLicense.getError().get();
                if (error != null) {
                    // VERSION_MISMATCH, USER_MISMATCH and EXPIRED get their own statuses, and any
                    // other error kind falls to INVALID_LICENSE. An expired licence that is an
                    // evaluation reports TRIAL_EXPIRED, otherwise EXPIRED.
                    switch (error) {
                        case VERSION_MISMATCH:
                            status = makeLicenseStatus(LICENSE_STATUS_UPDATES_EXPIRED);
                            break;
                        case USER_MISMATCH:
                            status = makeLicenseStatus(LICENSE_STATUS_TOO_MANY_USERS);
                            break;
                        case EXPIRED:
                            status = makeLicenseStatus(pluginLicense.isEvaluation() ? LICENSE_STATUS_TRIAL_EXPIRED : LICENSE_STATUS_EXPIRED);
                            break;
                        default:
                            status = makeLicenseStatus(LICENSE_STATUS_INVALID_LICENSE);
                    }
                }
            } else // No errors
            {
                // Without an error, the evaluation flag is tested before validity. So an
                // error-free evaluation licence reports EVALUATION whether or not isValid is true.
                if (pluginLicense.isEvaluation()) {
                    status = makeLicenseStatus(LICENSE_STATUS_EVALUATION);
                } else {
                    if (pluginLicense.isValid()) {
                        status = makeLicenseStatus(LICENSE_STATUS_OK);
                    } else {
                        status = makeLicenseStatus(LICENSE_STATUS_INVALID_LICENSE);
                    }

                }
            }
        } else {
            // Having no licence installed at all is treated the same as an invalid licence.
            status = makeLicenseStatus(LICENSE_STATUS_INVALID_LICENSE);
        }
        return status;
    }

    /**
     * Wraps the given status and sets its message. A null status yields a bean with a null status
     * and no message.
     */
    public PluginLicenseStatus makeLicenseStatus(final LicenseStatus messageInfo) {
        PluginLicenseStatus status = new PluginLicenseStatus(messageInfo);

        // The UPM manage URL is built up front because nearly every message branch below passes it
        // as an argument.
        String upmUrl = getLicenseUrl();
        if (messageInfo != null) {
            switch (messageInfo) {
                case LICENSE_STATUS_EVALUATION:
                    // An evaluation starts with an empty message. It only gets text when the
                    // licence expires within ABOUT_TO_EXPIRE_OFFSET_MS or has already passed its
                    // expiry date.
                    status.setMessageHtml("");
                    if (licenseManager.getLicense().isDefined()) {
                        PluginLicense license = licenseManager.getLicense().get();
                        if (isAboutToExpire(license)) {
                            int daysLeft = getDaysLeft(license);
                            // Example: 3.5 days left gives daysLeft 3 and the numbered message.
                            // Half a day left, or an expiry already past, gives 0 or less and
                            // selects the message whose key ends in .0, which takes only the URL.
                            if (daysLeft > 0) {
                                status.setMessageHtml(getText("adhocworkflows.mp.license.abouttoexpire", Integer.toString(daysLeft), upmUrl));
                            } else {
                                status.setMessageHtml(getText("adhocworkflows.mp.license.abouttoexpire.0", upmUrl));
                            }
                        }
                    }
                    break;
                case LICENSE_STATUS_TOO_MANY_USERS:
                    // The user-mismatch text takes three arguments in order: the plug-in licence's
                    // user limit, the Confluence licence's user count, then the URL.
                    status.setMessageHtml(getText(messageInfo.getMessageKey(), Integer.toString(getLicensedUsers()), Integer.toString(getLicensedConfluenceUsers()), upmUrl));
                    break;
                case LICENSE_STATUS_UPDATES_EXPIRED:
                    // The version argument is read from the enabled plug-in found under the
                    // feature manager's key.
                    status.setMessageHtml(getText(messageInfo.getMessageKey(), getPluginVersion(), upmUrl));
                    break;
                default:
                    // Every other status, OK included, uses its own message key with the URL as
                    // the only argument.
                    status.setMessageHtml(getText(messageInfo.getMessageKey(), upmUrl));
            }
        }
        return status;
    }

    /**
     * The arguments are ignored; this returns the same status as {@link #getLicenseStatus()}.
     *
     * @return the status of the current installed license
     */
    @Override
    public PluginLicenseStatus getLicenseStatus(final int parallelStepsCount, boolean validateParallelSteps) {
        return getLicenseStatus();
    }

    @Override
    public LicenseType getLicenseType() {
        // Returns null when no licence is installed, rather than a default type.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            return pluginLicense.getLicenseType();
        } else
            return null;
    }

    /**
     * @return the number of users of the Confluence license.
     */
    public int getLicensedConfluenceUsers() {
        // Reads the host product's licence through the static LicenseManager singleton using the
        // product key CONF. This is independent of the plug-in licence manager.
        License confLicense = LicenseManager.getInstance().getLicense("CONF");
        return confLicense.getUsers();
    }

    private String getPluginVersion() {
        // Uses the feature manager's plug-in key, not the licence manager's, to find the enabled
        // plug-in whose version is reported.
        return pluginAccessor.getEnabledPlugin(workflowsFeatureManager.getPluginKey()).getPluginInformation().getVersion();
    }

    private int getLicensedUsers() {
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            // Takes the maximum user count from the plug-in licence; with no licence installed the
            // count is 0.
            return license.getMaximumNumberOfUsers().get();
        } else {
            return 0;
        }
    }

    private String getText(String key, String... args) {
        return comalaI18nBean.getText(key, args);
    }

    /**
     * Return the UPM URL.
     *
     * @return the URL
     */
    private String getLicenseUrl() {
        final String pluginKey = licenseManager.getPluginKey();
        // Joins the base URL, the UPM servlet path and a manage fragment naming this plug-in's
        // key, then normalises the path to remove dot segments. URI.create throws
        // IllegalArgumentException if the joined text is not a valid URI.
        return URI.create(applicationProperties.getBaseUrl() + "/plugins/servlet/upm?fragment=manage/" + pluginKey).normalize().toString();
    }

    private boolean isAboutToExpire(PluginLicense license) {
        if (license != null && !license.getExpiryZonedDate().isEmpty()) {
            final long expiryDateInMillis = license.getExpiryZonedDate().get().toInstant().toEpochMilli();
            // True once now lies within the offset of the expiry or past it. With the five-day
            // default, a licence expiring in four days and one that expired yesterday both count.
            // A licence without an expiry date never does.
            return expiryDateInMillis - ABOUT_TO_EXPIRE_OFFSET_MS <= now().getTime();
        }
        return false;
    }

    public int getDaysLeft(final PluginLicense license) {
        if (license != null && !license.getExpiryZonedDate().isEmpty()) {
            final long expiryDateInMillis = license.getExpiryZonedDate().get().toInstant().toEpochMilli();
            long millisLeft = expiryDateInMillis - now().getTime();
            // The divisor, the offset divided by five, is one day at the default offset. Integer
            // division truncates toward zero: 2.9 days left gives 2, a few hours past expiry gives
            // 0, and a whole day or more past expiry gives a negative count. Without a licence or
            // an expiry date the result is 0.
            return (int) (millisLeft / (ABOUT_TO_EXPIRE_OFFSET_MS / 5));
        }
        return 0;
    }

    private Date now(){
        // Each call reads the clock afresh, so isAboutToExpire and getDaysLeft can see slightly
        // different instants.
        return new Date();
    }
}
