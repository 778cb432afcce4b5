// Stand-in for the Universal Plugin Manager's licence entity: the members the plugin reads.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isEvaluation();

    boolean isValid();

    LicenseType getLicenseType();

    Option<ZonedDateTime> getExpiryZonedDate();

    Option<Integer> getMaximumNumberOfUsers();
}
