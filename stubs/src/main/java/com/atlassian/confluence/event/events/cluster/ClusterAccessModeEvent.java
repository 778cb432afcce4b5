// Stand-in for Confluence's event that the site's access mode changed (published on every node of a cluster).
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ClusterAccessModeEvent extends ConfluenceEvent {
    private final AccessMode accessMode;

    public ClusterAccessModeEvent(Object source, AccessMode accessMode) {
        super(source);
        this.accessMode = accessMode;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }
}
