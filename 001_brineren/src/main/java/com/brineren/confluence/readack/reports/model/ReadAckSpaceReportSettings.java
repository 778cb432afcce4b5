package com.brineren.confluence.readack.reports.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The columns of a space's read confirmation report and whether each is shown. A new instance
 * holds the defaults: every column shown.
 */
public class ReadAckSpaceReportSettings {

    private static final String[] COLUMNS = {"title", "status", "pendingUsers", "ackUsers", "dueDate"};

    private final Map<String, Boolean> settings = new LinkedHashMap<>();

    public ReadAckSpaceReportSettings() {
        for (String column : COLUMNS) {
            settings.put(column, true);
        }
    }

    /**
     * The settings as the report's REST client reads them: column name to shown, in column order.
     */
    public Map<String, Boolean> getRestSettings() {
        return settings;
    }
}
