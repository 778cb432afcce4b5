package com.brineren.confluence.adhoc;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.keys.UpgradePropertiesKeys;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Manages application upgrades.
 */
@Component
public class UpgradeManager {
    /**
     * Read from and written to the global context.
     */
    private static final String CURRENT_INSTALLED_BUILD_KEY = "com.brineren.awp.currentbuild";

    private static final String PREVIOUS_INSTALL_KEY_PREFIX = "com.brineren.awp.installhistory.";

    private static final int NO_VERSION = -1;

    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class);

    private final BandanaManager bandanaManager;

    private final WorkflowsFeatureManager workflowsFeatureManager;

    /**
     * Constructs a new UpgradeManager.
     *
     * @param bandanaManager the bandana manager
     * @param workflowConfigurationManager the workflow configuration manager
     * @param workflowsFeatureManager the workflows feature manager
     */
    public UpgradeManager(@ComponentImport BandanaManager bandanaManager, WorkflowConfigurationManager workflowConfigurationManager, WorkflowsFeatureManager workflowsFeatureManager) {
        this.bandanaManager = bandanaManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        // Must be read before anything is written: the check below and the version comparison both
        // need the value from the previous start.
        int previousBuildNumber = getCurrentBuildNumber();

        // Runs at every bean creation, so the new-install flag is rewritten on each start. It is
        // true only while neither version key exists.
        checkApplicationInstallationStatus(previousBuildNumber);

        // Any difference counts, including a lower number. Example: stored 120, plugin 125, so 125
        // is stored and a history entry for 125 is added. On first install the stored value is
        // NO_VERSION (-1), so it always differs.
        if (previousBuildNumber != workflowConfigurationManager.getPluginVersionNumber()) {
            setCurrentBuildNumber(workflowConfigurationManager.getPluginVersionNumber());
            setInstallHistory(workflowConfigurationManager.getPluginVersionNumber());

            log.info("Comala Documents Management updated to build: " + workflowConfigurationManager.getPluginVersionNumber());
        }
    }

    /**
     * Checks application installation status and marks whether app is newly installed or upgraded.
     * It is a new install only if neither the {@link UpgradePropertiesKeys#APPLICATION_CURRENT_VERSION}
     * key nor a previous build number is stored in bandana.
     * @param previousBuildNumber  the {@link #CURRENT_INSTALLED_BUILD_KEY} key value saved in bandana
     */
    private void checkApplicationInstallationStatus(int previousBuildNumber) {

        Object currentAppVersion = bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, getPluginSettingKey(UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION));

        // Once setCurrentBuildNumber has run, this key exists, so every later start counts as an
        // upgrade.
        if (currentAppVersion != null) {
            // The APPLICATION_CURRENT_VERSION value was already saved, therefore it is an upgrade
            bandanaManager.setValue(
                    BrinerenBandanaContext.BRINEREN_CONTEXT,
                    getPluginSettingKey(UpgradePropertiesKeys.NEW_INSTALL_KEY),
                    Boolean.FALSE.toString()
            );
        } else {
            if (previousBuildNumber != NO_VERSION) {
                // a previous build number is stored, therefore it is an upgrade
                bandanaManager.setValue(
                        BrinerenBandanaContext.BRINEREN_CONTEXT,
                        getPluginSettingKey(UpgradePropertiesKeys.NEW_INSTALL_KEY),
                        Boolean.FALSE.toString()
                );
            } else {
                bandanaManager.setValue(
                        BrinerenBandanaContext.BRINEREN_CONTEXT,
                        getPluginSettingKey(UpgradePropertiesKeys.NEW_INSTALL_KEY),
                        Boolean.TRUE.toString()
                );
            }
        }
    }

    /**
     * Stores application build number.
     *
     * @param buildNumber the application build number
     */
    protected void setCurrentBuildNumber(int buildNumber) {
        // The build number is written both to the global key and to the plugin-scoped key that
        // checkApplicationInstallationStatus reads.
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CURRENT_INSTALLED_BUILD_KEY, "" + buildNumber);
        bandanaManager.setValue(
                BrinerenBandanaContext.BRINEREN_CONTEXT,
                getPluginSettingKey(UpgradePropertiesKeys.APPLICATION_CURRENT_VERSION),
                "" + buildNumber
        );
    }

    /**
     * Retrieves the application's current build number.
     *
     * @return the current build number
     */
    protected int getCurrentBuildNumber() {
        Object obj = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, CURRENT_INSTALLED_BUILD_KEY);

        if (obj != null) {
            try {
                // An unparseable value is logged and treated as NO_VERSION.
                return Integer.parseInt((String) obj);
            } catch (NumberFormatException nfe) {
                log.error("Error parsing saved canvas build number", nfe);
            }
        }
        return NO_VERSION;
    }

    /**
     * Records the install time of the given build, if not already recorded.
     * @param buildNumber the application build number
     */
    protected void setInstallHistory(int buildNumber) {
        // The first time a build is seen it gets a timestamp. Reinstalling the same build keeps
        // the original millisecond timestamp.
        Object obj = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, PREVIOUS_INSTALL_KEY_PREFIX + buildNumber);

        // store new install data
        if (obj == null) {
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, PREVIOUS_INSTALL_KEY_PREFIX + buildNumber, "" + new Date().getTime());
        }
    }

    /**
     * Provides a key for a Confluence plugin setting with a given property key name.
     * @param key The property key
     * @return The plugin-scoped setting key
     */
    private String getPluginSettingKey(UpgradePropertiesKeys key) {
        // The key is the plugin key, the separator, then the enum's toString value.
        return workflowsFeatureManager.getPluginKey() + UpgradePropertiesKeys.KEY_SEPARATOR + key.toString();
    }
}
