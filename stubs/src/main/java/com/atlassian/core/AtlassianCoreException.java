// Stand-in for Atlassian core's checked exception (e.g. a user preference that cannot be stored).
package com.atlassian.core;

public class AtlassianCoreException extends Exception {
    public AtlassianCoreException(String message) {
        super(message);
    }
}
