// In-memory date and time format settings for the host stand-in, starting with Confluence's defaults.
package hoststub.settings;

import com.atlassian.confluence.core.FormatSettingsManager;

public class HostFormatSettingsManager implements FormatSettingsManager {
    /**
     * These formats live only in these fields, unlike Confluence, which keeps them in its global
     * settings; a change lasts until the host stops.
     */
    private volatile String dateFormat = "MMM dd, yyyy";
    private volatile String timeFormat = "h:mm a";
    private volatile String dateTimeFormat = "MMM dd, yyyy HH:mm";

    @Override
    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    public String getTimeFormat() {
        return timeFormat;
    }

    @Override
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
}
