package com.brineren.confluence.adhoc.dao;

import com.brineren.confluence.workflowreports.model.SpaceReportSettings;

/**
 * Stores and retrieves the ui configuration per space
 *
 */
public interface SpaceUIConfigDao {

    /**
     * @param spaceKey The space key
     * @return The space ui config for the given space
     */
    SpaceReportSettings getSpaceUIConfig(String spaceKey);

    /**
     * @param spaceKey The space key
     * @param config The space ui config for the given space
     */
    void setSpaceUIConfig(String spaceKey, SpaceReportSettings config);

    }
