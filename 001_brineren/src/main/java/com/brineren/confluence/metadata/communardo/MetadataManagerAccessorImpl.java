/*
 * Lazily builds a MetadataManagerHolder through Spring, only when the workflows app is active and
 * the external MetadataManager class can be loaded. getMetadataManager first checks
 * WorkflowsFeatureManager. It then calls initMetadataManager, which asks getMetadataManagerClass
 * for the factory class, creates it with constructor autowiring and keeps the holder returned by
 * its get(). Any failure is logged and leaves the holder null.
 */
package com.brineren.confluence.metadata.communardo;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class MetadataManagerAccessorImpl implements MetadataManagerAccessor {
  private static final Logger log = LoggerFactory.getLogger(MetadataManagerAccessorImpl.class);

  private final ApplicationContext applicationContext;
  private final WorkflowsFeatureManager workflowsFeatureManager;
  /**
   * Cached after the first successful build. It stays null while the class is absent or creation
   * fails, so each later call tries again.
   */
  private MetadataManagerHolder metadataManagerHolder;

  public MetadataManagerAccessorImpl(
      @ComponentImport ApplicationContext applicationContext,
      WorkflowsFeatureManager workflowsFeatureManager) {
    this.applicationContext = applicationContext;
    this.workflowsFeatureManager = workflowsFeatureManager;
  }

  private void initMetadataManager() {
    try {
      Class<?> metadataManagerClass = getMetadataManagerClass();
      if (metadataManagerClass != null) {
        metadataManagerHolder =
            ((MetadataManagerFactory)
                    applicationContext
                        .getAutowireCapableBeanFactory()
                        .createBean(
                            metadataManagerClass,
                            AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR,
                            false))
                .get();
      }
    } catch (Exception e) {
      log.error("Could not create MetadataManagerHolder", e);
    }
  }

  private Class<?> getMetadataManagerClass() {
    try {
      // The external manager class is only probed here; if it cannot be loaded, the exception path
      // returns null and no factory is built.
      getClass()
          .getClassLoader()
          .loadClass("com.communardo.confluence.metadata.service.MetadataManager");
      return getClass()
          .getClassLoader()
          .loadClass("com.brineren.confluence.metadata.communardo.MetadataManagerFactory");
    } catch (Exception e) {
      log.info("The necessary supplier class is unavailable.");
      return null;
    }
  }

  @Override
  public synchronized MetadataManagerHolder getMetadataManager() {
    // Checked before the cache, so a disabled app gets null even after a holder was built.
    if (!workflowsFeatureManager.isWorkflowsApp()) {
      return null;
    }

    if (metadataManagerHolder == null) {
      initMetadataManager();
    }
    return metadataManagerHolder;
  }
}
