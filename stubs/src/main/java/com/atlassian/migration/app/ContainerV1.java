// Stand-in for the cloud migration assistant's container of a transfer, as a listener pages through them.
package com.atlassian.migration.app;

public abstract class ContainerV1 {
    public abstract ContainerType getType();
}
