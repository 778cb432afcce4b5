// Stand-in for Confluence's feature discovery service (which new features a user has seen). The plugin imports it as a service and calls none of its members.
package com.atlassian.confluence.plugins.featurediscovery.service;

public interface FeatureDiscoveryService {
}
