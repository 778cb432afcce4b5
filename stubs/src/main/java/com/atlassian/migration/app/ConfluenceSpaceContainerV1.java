// Stand-in for the cloud migration assistant's space container: one space of a transfer, by its key.
package com.atlassian.migration.app;

public class ConfluenceSpaceContainerV1 extends ContainerV1 {
    private final String key;

    public ConfluenceSpaceContainerV1(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public ContainerType getType() {
        return ContainerType.ConfluenceSpace;
    }

    @Override
    public String toString() {
        return "ConfluenceSpace " + key;
    }
}
