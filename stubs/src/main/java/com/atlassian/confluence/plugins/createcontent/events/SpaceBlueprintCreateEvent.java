// Stand-in for the create-content plugin's event that a space was created from a space blueprint. The host has no
// blueprints, so only that plugin (or a test in its place) publishes it.
package com.atlassian.confluence.plugins.createcontent.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.spaces.Space;

public class SpaceBlueprintCreateEvent extends ConfluenceEvent {
    private final Space space;
    private final SpaceBlueprint spaceBlueprint;

    public SpaceBlueprintCreateEvent(Object source, Space space, SpaceBlueprint spaceBlueprint) {
        super(source);
        this.space = space;
        this.spaceBlueprint = spaceBlueprint;
    }

    public Space getSpace() {
        return space;
    }

    public SpaceBlueprint getSpaceBlueprint() {
        return spaceBlueprint;
    }
}
