// Stand-in for Confluence's date and time format settings (SimpleDateFormat patterns).
package com.atlassian.confluence.core;

public interface FormatSettingsManager {
    String getDateFormat();

    String getTimeFormat();

    String getDateTimeFormat();
}
