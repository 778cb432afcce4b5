/*
 * Acts as both the plugin licence and the licence manager that hands it out, so one registered
 * object gives the plugin a commercial licence for its own key. Code in this package can set the
 * package-visible fields to turn it into an evaluation, expiring or invalid licence.
 */
package com.brineren.confluence.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;

/**
 * A Marketplace licence handed to the host by test code only: paid unless the test says otherwise.
 */
public class TestLicense implements PluginLicense, PluginLicenseManager {
    /**
     * A non-null error makes isValid false and is what getError reports.
     */
    LicenseError error;
    boolean evaluation;
    ZonedDateTime expiry;
    /**
     * Reported as the user limit; 25 unless set otherwise.
     */
    int maximumUsers = 25;

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.some(this);
    }

    @Override
    public String getPluginKey() {
        return WorkflowsFeatureManager.WORKFLOWS_APP_KEY;
    }

    @Override
    public Option<LicenseError> getError() {
        return Option.option(error);
    }

    @Override
    public boolean isEvaluation() {
        return evaluation;
    }

    @Override
    public boolean isValid() {
        return error == null;
    }

    @Override
    public LicenseType getLicenseType() {
        return LicenseType.COMMERCIAL;
    }

    @Override
    public Option<ZonedDateTime> getExpiryZonedDate() {
        return Option.option(expiry);
    }

    @Override
    public Option<Integer> getMaximumNumberOfUsers() {
        return Option.some(maximumUsers);
    }
}
