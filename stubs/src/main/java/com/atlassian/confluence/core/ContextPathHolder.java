// Stand-in for Confluence's holder of the web application's context path. The plugin imports it as a service and calls none of its members.
package com.atlassian.confluence.core;

public interface ContextPathHolder {
}
