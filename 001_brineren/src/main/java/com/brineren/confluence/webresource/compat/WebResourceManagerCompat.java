/*
 * The single operation that the platform-specific adapters implement to require a web resource.
 */
package com.brineren.confluence.webresource.compat;

public interface WebResourceManagerCompat {
  void requireResource(String resource);
}
