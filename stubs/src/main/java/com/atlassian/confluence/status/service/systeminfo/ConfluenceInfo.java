// Stand-in for Confluence's installation facts: the server id that identifies the installation.
package com.atlassian.confluence.status.service.systeminfo;

public class ConfluenceInfo {
    private final String serverId;

    public ConfluenceInfo(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
