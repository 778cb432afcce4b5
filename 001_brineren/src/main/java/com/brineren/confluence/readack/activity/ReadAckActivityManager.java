package com.brineren.confluence.readack.activity;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps a page's read confirmation activity: a JSON list of {@link ReadAckActivityModel} in a text
 * property of the page, oldest first.
 */
@Component
public class ReadAckActivityManager {
    private static final Logger log = LoggerFactory.getLogger(ReadAckActivityManager.class);

    public static final String READ_ACK_ACTIVITY_KEY = "com.brineren.readack.activities";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ComalaPropertiesSetManager propertiesSetManager;

    public ReadAckActivityManager(ComalaPropertiesSetManager propertiesSetManager) {
        this.propertiesSetManager = propertiesSetManager;
    }

    /**
     * Appends the activity to the page's list.
     */
    public void addReadAckActivity(AbstractPage page, ReadAckActivityModel activity) {
        List<ReadAckActivityModel> activities = getReadAckActivities(page);
        activities.add(activity);
        try {
            propertiesSetManager.setTextProperty(page, READ_ACK_ACTIVITY_KEY, MAPPER.writeValueAsString(activities));
        } catch (IOException e) {
            log.error("Cannot store the read confirmation activity of " + page, e);
        }
    }

    /**
     * The page's activities, oldest first; empty when there are none or they cannot be read.
     */
    public List<ReadAckActivityModel> getReadAckActivities(AbstractPage page) {
        String json = propertiesSetManager.getTextProperty(page, READ_ACK_ACTIVITY_KEY);
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        try {
            return MAPPER.readValue(json, new TypeReference<List<ReadAckActivityModel>>() {
            });
        } catch (IOException e) {
            log.error("Cannot read the read confirmation activity of " + page, e);
            return new ArrayList<>();
        }
    }
}
