// Stand-in for the cloud migration assistant's access scopes: the kinds of data an app's migration listener declares
// that it reads or sends.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER,
    PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_PRODUCT,
    MIGRATION_TRACING_IDENTITY
}
