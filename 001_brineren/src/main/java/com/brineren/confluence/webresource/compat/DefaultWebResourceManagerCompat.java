/*
 * Picks, on first use, the Confluence web resource manager that the running platform provides, and
 * forwards requireResource calls to an adapter around it. The lookup runs once inside a memoized
 * supplier and tries the newer webresource API class before the older plugin one. The chosen
 * adapter is then reused for every later call.
 */
package com.brineren.confluence.webresource.compat;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.sal.api.component.ComponentLocator;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Atlassian WebResourcesManager implementation can vary depending on the platform version. This class makes the
 * system coherent.
 */
@Component
public class DefaultWebResourceManagerCompat implements WebResourceManagerCompat{

  private static final Logger log = LoggerFactory.getLogger(DefaultWebResourceManagerCompat.class);

  /**
   * Suppliers.memoize defers the lookup until the first requireResource call and caches the
   * adapter. Guava's memoizing supplier is thread-safe, so concurrent first calls share one
   * resolved adapter.
   */
  private final Supplier<WebResourceManagerCompat> delegate = Suppliers.memoize(() -> initialiseWebResourceCompat(DefaultWebResourceManagerCompat.class.getClassLoader()));

  @Autowired
  public DefaultWebResourceManagerCompat() {
  }

  private WebResourceManagerCompat initialiseWebResourceCompat(final ClassLoader classLoader) {
    WebResourceManagerCompat internalDelegate;

    try {
      final Object webResourceManager = getConfluenceWebResourceConf9(classLoader);
      internalDelegate = new WebResourceManagerConf9(webResourceManager);
    } catch (ClassNotFoundException classNotFound) {
      log.debug("Could not find WebResourceManager Conf 9, falling back to Confluence 8.5.14 or prior WebResourceManager impl.", classNotFound);
      try {
        final Object webResourceManager = getConfluenceWebResourceConf8(classLoader);
        internalDelegate = new WebResourceManagerConf8(webResourceManager);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    } catch (ReflectiveOperationException reflectiveException) {
      throw new ServiceException("Confluence WebResourceManager couldn't be initialized.", reflectiveException);
    }

    return internalDelegate;
  }

  @Override
  public void requireResource(String resource) {
    delegate.get().requireResource(resource);
  }

  private Object getConfluenceWebResourceConf9(final ClassLoader classLoader) throws ReflectiveOperationException {
    return ComponentLocator.getComponent(Class.forName("com.atlassian.webresource.api.WebResourceManager", true, classLoader));
  }

  private Object getConfluenceWebResourceConf8(final ClassLoader classLoader) throws ReflectiveOperationException {
    return ComponentLocator.getComponent(Class.forName("com.atlassian.plugin.webresource.WebResourceManager", true, classLoader));
  }


}
