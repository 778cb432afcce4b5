package com.brineren.confluence.license;

import com.atlassian.upm.api.license.entity.LicenseType;

/**
 * Licence checking for the plug-in. This only talks to the license manager.
 */
public interface AdhocWorkflowsLicenseManager {

    /**
     * Simple check whether this plug-in is licensed
     *
     * @return true if the license is "usable".
     */
    boolean isLicensed();

    /**
     * Get the current status of the plug-in.
     *
     * @return a descriptor for the current licence state including messaging and rich content for user messages.
     */
    PluginLicenseStatus getLicenseStatus();

    /**
     * Get the current status of the plug-in
     *
     * @return a descriptor for the current licence state including messaging and rich content for user messages.
     */
    PluginLicenseStatus getLicenseStatus(final int parallelStepsCount, boolean validateParallelSteps);

    /**
     * @return The type of the License that is in the License Manager
     */
    LicenseType getLicenseType();
}
