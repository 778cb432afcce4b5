/*
 * Keeps each space's report column settings in Bandana under that space's context. Writes store
 * the settings as a JSON string. Reads accept either that JSON string or a stored map of columns,
 * and in each case wrap the result in a new SpaceReportSettings that carries the feature manager.
 * Both directions build the same key from the feature manager's plugin key and the space key.
 */
package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflowreports.model.SpaceReportColumn;
import com.brineren.confluence.workflowreports.model.SpaceReportSettings;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultSpaceUIConfigDao implements SpaceUIConfigDao {
    private static final Logger log = LoggerFactory.getLogger(DefaultSpaceUIConfigDao.class);

    private static final String SPACE_UI_CONFIG_PREFIX = ".spaceUIConfig.";

    private final BandanaManager bandanaManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;

    public DefaultSpaceUIConfigDao(final @ComponentImport BandanaManager bandanaManager, final WorkflowsFeatureManager workflowsFeatureManager) {
        this.bandanaManager = bandanaManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    @Override
    public SpaceReportSettings getSpaceUIConfig(final String spaceKey) {
        final Object obj = bandanaManager.getValue(this.getBandanaContext(spaceKey), makeKey(spaceKey, this.workflowsFeatureManager.getPluginKey()));

        // Any value that is neither a String nor a HashMap, including no value at all, falls
        // through to default settings.
        if (obj instanceof String) {
            final SpaceReportSettings existingSpaceReportSettings = deserializeSpaceReportSettings((String) obj);

            // Unreadable JSON yields null here, which also ends in the default settings rather
            // than an error.
            if (existingSpaceReportSettings != null) {
                return new SpaceReportSettings(existingSpaceReportSettings.getSettings(), this.workflowsFeatureManager);
            }
        } else if (obj instanceof HashMap) {
            // Unchecked cast: the map's values are taken to be SpaceReportColumn objects as
            // stored.
            @SuppressWarnings("unchecked") final Map<String, SpaceReportColumn> existingSettingsMap = (Map<String, SpaceReportColumn>) obj;
            return new SpaceReportSettings(existingSettingsMap, this.workflowsFeatureManager);
        }
        return new SpaceReportSettings(this.workflowsFeatureManager);

    }

    @Override
    public void setSpaceUIConfig(final String spaceKey, final SpaceReportSettings settings) {
        // If serialization fails, null is passed as the value to store.
        bandanaManager.setValue(this.getBandanaContext(spaceKey), makeKey(spaceKey, this.workflowsFeatureManager.getPluginKey()), this.serializeSpaceReportSettings(settings));
    }

    private String makeKey(final String spaceKey, final String pluginKey) {
        // For plugin key "p" and space "DOC" this gives "p.spaceUIConfig.DOC"; the prefix carries
        // the dots on both sides.
        return pluginKey + SPACE_UI_CONFIG_PREFIX + spaceKey;
    }

    private String serializeSpaceReportSettings(final SpaceReportSettings data) {
        final ObjectMapper mapper = new ObjectMapper();

        // Null fields are left out of the JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            return mapper.writeValueAsString(data);
        } catch (Exception e) {
            log.error("SpaceReportSettings could not be serialized", e);
        }
        return null;

    }

    private SpaceReportSettings deserializeSpaceReportSettings(final String json) {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            return mapper.readValue(json, SpaceReportSettings.class);
        } catch (IOException | NullPointerException e) {
            log.error("SpaceReportSettings could not be deserialized", e);
        }

        return null;
    }

    /**
     * Protected so a subclass can place the settings in another context; both reads and writes go
     * through it.
     */
    protected BandanaContext getBandanaContext(final String spaceKey) {
        return new ConfluenceBandanaContext(spaceKey);
    }
}
