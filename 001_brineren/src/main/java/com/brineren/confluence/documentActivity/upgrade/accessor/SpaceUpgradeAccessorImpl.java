/*
 * Stores and loads each space's upgrade task record as JSON in a text property on the space
 * description, using the properties-set manager under one fixed key. A read returns null when the
 * space, its description or the property is absent, or when the JSON won't parse. A write returns
 * the record it was given, or null when the space is null or serialization fails. Errors are
 * logged rather than thrown, so callers must check for null.
 */
package com.brineren.confluence.documentActivity.upgrade.accessor;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SpaceUpgradeAccessorImpl implements SpaceUpgradeAccessor {
    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeAccessorImpl.class);
    private final ComalaPropertiesSetManager comalaPropertiesSetManager;
    /**
     * Key under which the JSON record is kept on the space description; reads and writes must use
     * the same key.
     */
    private static final String UPGRADE_PRE_CHECK_KEY = "com.brineren.upgrade.pre-check";
    private final ObjectMapper objectMapper;

    public SpaceUpgradeAccessorImpl(ComalaPropertiesSetManager comalaPropertiesSetManager) {
        this.comalaPropertiesSetManager = comalaPropertiesSetManager;
        this.objectMapper = new ObjectMapper();
        // Null fields are left out of the JSON, so a record with only a status set is written with
        // just that one field.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public UpgradeTaskRecord getSpaceUpgradeRecord(Space space) {
        UpgradeTaskRecord upgradeTaskRecord = null;
        if(space != null) {
            if (space.getDescription() == null) {
                log.error("There is no space description object for space: " + space.getKey());
            } else {
                // A missing property gives null and yields no record; a present one is passed to
                // the parser.
                String preCheckStr = comalaPropertiesSetManager.getTextProperty(space.getDescription(), UPGRADE_PRE_CHECK_KEY);
                if (preCheckStr != null) {
                    upgradeTaskRecord = parsePreCheckContentProperty(preCheckStr);
                }
            }
        }
        return upgradeTaskRecord;
    }

    @Override
    public UpgradeTaskRecord saveSpaceUpgradeRecord(Space space, UpgradeTaskRecord upgradeTaskRecord) {
        if(space != null) {
            try {
                comalaPropertiesSetManager.setTextProperty(space.getDescription(), UPGRADE_PRE_CHECK_KEY, this.objectMapper.writeValueAsString(upgradeTaskRecord));
                // Returns the same object that was passed in, not a copy read back from storage.
                return upgradeTaskRecord;
            } catch (IOException e) {
                log.error("Error saving pre-check key for space:" + space.getKey());
            }
        }
        return null;
    }

    private UpgradeTaskRecord parsePreCheckContentProperty(String preCheckProperty) {
        try {
            return objectMapper.readValue(preCheckProperty, UpgradeTaskRecord.class);
        } catch (IOException e) {
            log.error("Error parsing pre-check key:" + preCheckProperty);
            return null;
        }
    }
}
