/*
 * Fixes at construction which of the three known app variants is running, using the plug-in key
 * the UPM licence manager reports, and answers variant questions from that key. The constructor
 * also builds the page property keys and space property prefixes this variant must read. The full
 * workflows app covers its own and the lite variant's, the lite app covers its own, and every
 * variant adds the approval ones last. Static immutable maps translate a known key into a prefix,
 * display name or logo name. The new-installation flag is read once from Bandana storage and then
 * cached on the instance.
 */
package com.brineren.confluence.license;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.util.keys.UpgradePropertiesKeys;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class WorkflowsFeatureManagerImpl implements WorkflowsFeatureManager {

    /**
     * The known app keys, used only by isWorkflowsUser.
     */
    private static final List<String> PLUGIN_KEYS = Arrays.asList(WORKFLOWS_APP_KEY, WORKFLOWS_LITE_APP_KEY, APPROVALS_APP_KEY);
    /**
     * ImmutableMap builders reject duplicate keys, so the three app keys must stay distinct;
     * lookups of absent keys return null.
     */
    private static final Map<String, String> PLUGIN_KEY_TO_PREFIX_HASH = ImmutableMap.<String, String>builder()
            .put(WORKFLOWS_APP_KEY, WORKFLOWS_PREFIX)
            .put(WORKFLOWS_LITE_APP_KEY, WORKFLOWS_LITE_PREFIX)
            .put(APPROVALS_APP_KEY, APPROVALS_PREFIX)
            .build();
    private static final Map<String, String> PLUGIN_KEY_TO_APP_NAME_HASH = ImmutableMap.<String, String>builder()
            .put(WORKFLOWS_APP_KEY, WORKFLOWS_APP_NAME)
            .put(WORKFLOWS_LITE_APP_KEY, WORKFLOWS_LITE_APP_NAME)
            .put(APPROVALS_APP_KEY, APPROVALS_APP_NAME)
            .build();
    private static final Map<String, String> PLUGIN_KEY_TO_LOGO_NAME_HASH = ImmutableMap.<String, String>builder()
            .put(WORKFLOWS_APP_KEY, WORKFLOWS_LOGO)
            .put(WORKFLOWS_LITE_APP_KEY, WORKFLOWS_LITE_LOGO)
            .put(APPROVALS_APP_KEY, APPROVALS_APP_LOGO)
            .build();
    private final String pluginKey;
    private final List<String> pageWorkflowPropertyKeys = new ArrayList<>();
    private final List<String> spaceWorkflowPrefixes = new ArrayList<>();
    private final BandanaManager bandanaManager;
    /**
     * Null until isNewInstallation first runs; after that it holds the cached answer.
     */
    private Boolean isNewInstallation = null;

    public WorkflowsFeatureManagerImpl(@ComponentImport PluginLicenseManager licenseManager, @ComponentImport BandanaManager bandanaManager) {
        // Must be assigned before the variant checks below, since isWorkflowsApp and
        // isWorkflowsLiteApp read it through getPluginKey.
        this.pluginKey = licenseManager.getPluginKey();
        this.bandanaManager = bandanaManager;
        // Example: for the full workflows key the page list ends as adhoc, lite, approval, and the
        // space list as production, lite production, approval production. For the lite key both
        // lists hold lite, then approval. For the approvals key or any unknown key they hold only
        // the approval entry.
        if (isWorkflowsApp()) {
            this.spaceWorkflowPrefixes.add(SPACE_WORKFLOW_PROPERTY_PREFIX);
            this.spaceWorkflowPrefixes.add(SPACE_WORKFLOW_LITE_PROPERTY_PREFIX);
            this.pageWorkflowPropertyKeys.add(PAGE_WORKFLOW_PROPERTY_KEY);
            this.pageWorkflowPropertyKeys.add(PAGE_WORKFLOW_LITE_PROPERTY_KEY);
        } else if (isWorkflowsLiteApp()) {
            this.spaceWorkflowPrefixes.add(SPACE_WORKFLOW_LITE_PROPERTY_PREFIX);
            this.pageWorkflowPropertyKeys.add(PAGE_WORKFLOW_LITE_PROPERTY_KEY);
        }

        // Added for every variant, including an unrecognised key, so neither list is ever empty.
        this.spaceWorkflowPrefixes.add(SPACE_APPROVAL_PROPERTY_PREFIX);
        this.pageWorkflowPropertyKeys.add(PAGE_APPROVAL_PROPERTY_KEY);
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public boolean isApprovalsApp() {
        return APPROVALS_APP_KEY.equals(this.getPluginKey());
    }

    @Override
    public boolean isWorkflowsApp() {
        return WORKFLOWS_APP_KEY.equals(this.getPluginKey());
    }

    @Override
    public boolean isWorkflowsLiteApp() {
        return WORKFLOWS_LITE_APP_KEY.equals(this.getPluginKey());
    }

    @Override
    public String getPageWorkflowPropertyKey() {
        // Unlike the list getters, this returns one key for the current variant, and null for an
        // unknown plug-in key.
        if (isWorkflowsApp()) {
            return PAGE_WORKFLOW_PROPERTY_KEY;
        } else if (isWorkflowsLiteApp()) {
            return PAGE_WORKFLOW_LITE_PROPERTY_KEY;
        } else if (isApprovalsApp()) {
            return PAGE_APPROVAL_PROPERTY_KEY;
        } else {
            return null;
        }
    }

    @Override
    public List<String> getPageWorkflowPropertyKeys() {
        // Returns the instance's own list, not a copy, so every caller shares the list built in
        // the constructor.
        return this.pageWorkflowPropertyKeys;
    }

    @Override
    public List<String> getSpaceWorkflowPropertyKeys() {
        return this.spaceWorkflowPrefixes;
    }

    @Override
    public String getSpaceWorkflowPropertyKey() {
        if (isWorkflowsApp()) {
            return SPACE_WORKFLOW_PROPERTY_PREFIX;
        } else if (isWorkflowsLiteApp()) {
            return SPACE_WORKFLOW_LITE_PROPERTY_PREFIX;
        } else if (isApprovalsApp()) {
            return SPACE_APPROVAL_PROPERTY_PREFIX;
        } else {
            return null;
        }
    }

    @Override
    public boolean isNewInstallation() {
        if (isNewInstallation == null) {
            // Reads a string flag stored under the plug-in key, the separator and the new-install
            // key. Boolean.valueOf gives true only for "true" in any letter case, and a missing
            // value gives false. The result is cached, so a later change to the stored flag is not
            // seen by this instance.
            isNewInstallation = Boolean.valueOf((String) bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT,
                    pluginKey + UpgradePropertiesKeys.KEY_SEPARATOR + UpgradePropertiesKeys.NEW_INSTALL_KEY));
        }
        return isNewInstallation;
    }

    @Override
    public String getAppLogoName(String pluginKey) {
        // A null argument means the current plug-in, and an unknown key returns null from the map.
        // The same rule holds for getAppPrefix and getAppName.
        if (pluginKey == null) {
            pluginKey = getPluginKey();
        }
        return PLUGIN_KEY_TO_LOGO_NAME_HASH.get(pluginKey);
    }

    @Override
    public String getAppPrefix(String pluginKey) {
        if (pluginKey == null) {
            pluginKey = getPluginKey();
        }
        return PLUGIN_KEY_TO_PREFIX_HASH.get(pluginKey);
    }

    @Override
    public String getAppName(String pluginKey) {
        if (pluginKey == null) {
            pluginKey = getPluginKey();
        }
        return PLUGIN_KEY_TO_APP_NAME_HASH.get(pluginKey);
    }

    public static boolean isWorkflowsUser(String pluginKey) {
        // Static, so callers can test any key without an instance; true only for the three app
        // keys.
        return PLUGIN_KEYS.contains(pluginKey);
    }
}
