// Stand-in for the host's app cloud-migration API: server-to-cloud id mappings, a page at a time.
package com.atlassian.migration.app;

import java.util.Map;

public interface PaginatedMapping {
    boolean next();

    Map<String, String> getMapping();
}
