// Stand-in for the host's app cloud-migration API: the data a migration listener asks to reach.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER,
    PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_IDENTITY,
    MIGRATION_TRACING_PRODUCT
}
