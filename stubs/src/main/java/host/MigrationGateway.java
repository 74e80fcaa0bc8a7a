// Stand-in host: the cloud-migration gateway the host hands to a plugin's migration listeners. The caller gives the
// id mappings by namespace; each app-data stream written is kept by its label ("" for none).
package host;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MigrationGateway implements AppCloudMigrationGateway {
    private final Map<String, Map<String, String>> mappings;
    private final Map<String, List<ByteArrayOutputStream>> appData = new LinkedHashMap<>();

    public MigrationGateway(Map<String, Map<String, String>> mappings) {
        this.mappings = mappings;
    }

    private Map<String, String> mapping(String namespace) {
        return mappings.getOrDefault(namespace, Map.of());
    }

    @Override
    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
        // The transfer id is ignored and mappings come from the constructor's map; the library's
        // gateway fetches them from the migration service for that transfer.
        List<Map.Entry<String, String>> entries = new ArrayList<>(mapping(namespace).entrySet());
        return new PaginatedMapping() {
            private int from = -pageSize;

            @Override
            public boolean next() {
                from += pageSize;
                return from < entries.size();
            }

            @Override
            public Map<String, String> getMapping() {
                return entries.subList(from, Math.min(from + pageSize, entries.size())).stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }
        };
    }

    @Override
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        return mapping(namespace).entrySet().stream().filter(entry -> ids.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public OutputStream createAppData(String transferId) {
        return createAppData(transferId, "");
    }

    @Override
    public OutputStream createAppData(String transferId, String label) {
        // The data stays in memory for appData to read; the library's stream uploads it to the
        // cloud.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        appData.computeIfAbsent(label, key -> new ArrayList<>()).add(stream);
        return stream;
    }

    /** The app data written under a label, one string a stream, in the order written. */
    public List<String> appData(String label) {
        return appData.getOrDefault(label, List.of()).stream()
                .map(stream -> stream.toString(StandardCharsets.UTF_8)).collect(Collectors.toList());
    }
}
