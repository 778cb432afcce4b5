// Stand-in for the host's own (Confluence) licence: its user tier.
package com.atlassian.license;

public interface License {
    int getUsers();
}
