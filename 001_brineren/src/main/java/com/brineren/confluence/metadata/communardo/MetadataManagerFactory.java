/*
 * Resolves the external MetadataManager through the OptionalService base class and wraps whatever
 * getService returns in a new MetadataManagerHolder on each get() call.
 */
package com.brineren.confluence.metadata.communardo;

import com.brineren.confluence.ipc.OptionalService;
import com.communardo.confluence.metadata.service.MetadataManager;

public class MetadataManagerFactory extends OptionalService<MetadataManager>{
  public MetadataManagerFactory() {
    super(MetadataManager.class);
  }

  public MetadataManagerHolder get() {
    MetadataManager metadataManager = getService();
    return new MetadataManagerHolder(metadataManager);
  }
}
