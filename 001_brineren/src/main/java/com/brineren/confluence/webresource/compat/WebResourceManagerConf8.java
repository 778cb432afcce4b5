/*
 * Adapter that calls requireResource(String) by reflection on a manager object of the older plugin
 * webresource class, so this code compiles without that class.
 */
package com.brineren.confluence.webresource.compat;

import com.atlassian.confluence.api.service.exceptions.ServiceException;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegates to Confluence 8.5.14 or prior versions the WebResourceManager implementation.
 */
public class WebResourceManagerConf8 implements WebResourceManagerCompat {

  private static final Logger log = LoggerFactory.getLogger(WebResourceManagerConf8.class);

  private final Object confluenceWebResource;
  private final Method requireResource;

  public WebResourceManagerConf8(Object confluenceWebResource) throws ReflectiveOperationException {
    this.confluenceWebResource = confluenceWebResource;
    // The method is resolved once here, so a missing class or method fails construction rather
    // than each call; the default compat class relies on that to choose its fallback.
    this.requireResource = getConfluenceWebResourceManagerMethod("requireResource", String.class);
  }

  @Override
  public void requireResource(String resource) {
    try {
      requireResource.invoke(this.confluenceWebResource, resource);
      log.debug("requireResource conf8 method invoked");
    } catch (Exception e) {
      // Any failure, including an exception thrown by the manager and wrapped by invoke, is
      // rethrown as a ServiceException that keeps the cause.
      throw new ServiceException("Could not invoke to requireResource method from WebResourceManagerConf8", e);
    }
  }

  private Method getConfluenceWebResourceManagerMethod(String methodName, Class<?>... parameterTypes) throws ReflectiveOperationException {
    return Class.forName("com.atlassian.plugin.webresource.WebResourceManager").getMethod(methodName, parameterTypes);
  }
}
