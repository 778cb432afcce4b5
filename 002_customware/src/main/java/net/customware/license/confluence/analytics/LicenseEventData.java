package net.customware.license.confluence.analytics;

/**
 * The event data a licence page sends with its analytics events; the values travel in the event's map.
 */
public class LicenseEventData {
}
