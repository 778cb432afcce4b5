// Stand-in for the Communardo Metadata plugin's metadata service. That vendor plugin is not installed in the host:
// no implementation is registered, so the plugin's optional lookup of this service finds none.
package com.communardo.confluence.metadata.service;

public interface MetadataManager {
}
