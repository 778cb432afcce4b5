// Stand-in for Confluence's access mode of the site: writable or read-only.
package com.atlassian.confluence.api.model.accessmode;

public enum AccessMode {
    READ_WRITE,
    READ_ONLY
}
