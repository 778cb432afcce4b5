// Stand-in for Confluence's custom content manager. The plugin imports it as a service and calls none of its members.
package com.atlassian.confluence.content;

public interface CustomContentManager {
}
