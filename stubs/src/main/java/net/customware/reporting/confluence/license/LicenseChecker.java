// Stand-in for the Reporting plugin's licence checker, an OSGi service its reporter macros are built with. The
// stand-in of the Reporting plugin does not model its own licensing: the plugin calls no member of it.
package net.customware.reporting.confluence.license;

public class LicenseChecker {
}
