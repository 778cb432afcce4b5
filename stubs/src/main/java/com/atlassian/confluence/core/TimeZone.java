// Stand-in for Confluence's time zone: wraps a java.util.TimeZone.
package com.atlassian.confluence.core;

public final class TimeZone {
    private final java.util.TimeZone wrapped;

    private TimeZone(java.util.TimeZone wrapped) {
        this.wrapped = wrapped;
    }

    /** the host's default time zone */
    public static TimeZone getDefault() {
        return new TimeZone(java.util.TimeZone.getDefault());
    }

    /** the zone of that id (as java.util.TimeZone reads ids: GMT for an unknown one) */
    public static TimeZone getInstance(String id) {
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return wrapped;
    }

    public String getID() {
        return wrapped.getID();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeZone && wrapped.getID().equals(((TimeZone) o).wrapped.getID());
    }

    @Override
    public int hashCode() {
        return wrapped.getID().hashCode();
    }

    @Override
    public String toString() {
        return wrapped.getID();
    }
}
