// Stand-in for Confluence's space status: current or archived.
package com.atlassian.confluence.spaces;

public enum SpaceStatus {
    CURRENT,
    ARCHIVED
}
