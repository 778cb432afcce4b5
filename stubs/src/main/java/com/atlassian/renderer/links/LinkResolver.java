// Stand-in for the renderer's link resolver (wiki links to targets). The plugin imports it as a service and calls none of its members.
package com.atlassian.renderer.links;

public interface LinkResolver {
}
