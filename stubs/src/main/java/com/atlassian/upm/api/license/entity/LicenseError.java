// Stand-in for the Universal Plugin Manager's licence errors.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, VERSION_MISMATCH
}
