// Stand-in for the host's app cloud-migration API: mappings in, app data out.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.PaginatedMapping;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public interface AppCloudMigrationGateway {
    PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize);

    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);

    OutputStream createAppData(String transferId);

    OutputStream createAppData(String transferId, String label);
}
