/*
 * Wraps a MetadataManager and returns it typed as Object, so callers need no compile-time
 * reference to that type.
 */
package com.brineren.confluence.metadata.communardo;

import com.communardo.confluence.metadata.service.MetadataManager;

public class MetadataManagerHolder {

  private final MetadataManager metadataManager;

  public MetadataManagerHolder(MetadataManager metadataManager) {

    this.metadataManager = metadataManager;
  }

  public Object getMetadataManager() {
    return metadataManager;
  }
}
