// Stand-in for the cloud migration assistant's container types: the kind of thing a migration plan moves as a whole.
package com.atlassian.migration.app;

public enum ContainerType {
    ConfluenceSpace
}
