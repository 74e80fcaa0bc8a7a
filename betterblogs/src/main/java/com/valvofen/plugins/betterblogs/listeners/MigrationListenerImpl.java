/*
 * Exports blog-watcher settings to the cloud during an app migration. onStartAppMigration pages
 * through the space mapping and, for each mapped space, reads its watchers and translates watching
 * users to cloud ids through getCloudIdOrNull. It writes one space-config record per space that
 * has any watching group or mapped user, then ends with a finished record. The key getters pair
 * this plugin with its cloud app, and getDataAccessScopes declares the data the migration needs.
 * Any failure is logged and rethrown as a RuntimeException, which stops the migration.
 */
package com.valvofen.plugins.betterblogs.listeners;

import com.valvofen.plugins.betterblogs.model.BlogWatchersModel;
import com.valvofen.plugins.betterblogs.model.BlogWatchingGroupModel;
import com.valvofen.plugins.betterblogs.model.BlogWatchingUserModel;
import com.valvofen.plugins.betterblogs.rest.BlogWatchersResourceModel;
import com.valvofen.plugins.betterblogs.service.BlogWatchersService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class MigrationListenerImpl implements DiscoverableListener {

    private static final Logger log = LoggerFactory.getLogger(MigrationListenerImpl.class);
    private final Gson gson = new Gson();
    private final BlogWatchersService blogWatchersService;
    @ConfluenceImport
    private final SpaceManager spaceManager;
    @ConfluenceImport
    private final UserAccessor userAccessor;


    @Inject
    public MigrationListenerImpl(BlogWatchersService blogWatchersService, SpaceManager spaceManager, UserAccessor userAccessor) {
        this.blogWatchersService = blogWatchersService;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
    }


    public void onStartAppMigration(AppCloudMigrationGateway appCloudMigrationGateway, String transferId, MigrationDetailsV1 migrationDetailsV1) {
        try {
            log.warn("Migration context summary: " + gson.toJson(migrationDetailsV1));
            log.warn("Transfer Id: " + transferId);
            // Mappings come back in pages of up to 5000 entries; all pages are merged into one map
            // before any space is processed.
            PaginatedMapping paginatedMapping = appCloudMigrationGateway.getPaginatedMapping(transferId, "confluence:space", 5000);
            Map<String, String> mappings = new HashMap<>();
            while (paginatedMapping.next()) {
                Map<String, String> mapping = paginatedMapping.getMapping();
                mappings.putAll(mapping);
            }
            // chunkCount counts every space seen, chunkSize counts the spaces since the last
            // written record, and chunkTotal is the space count plus one for the finished record.
            int chunkCount = 0;
            int chunkSize = 0;
            int chunkTotal = mappings.size() +1 ;

            for (String spaceId: mappings.keySet()) {
                chunkCount++;
                chunkSize ++;
                // Mapping keys are parsed as numeric space ids; a key that is not a number, or a
                // missing space, fails the whole migration via the catch below.
                Space space = spaceManager.getSpace(Long.parseLong(spaceId));
                BlogWatchersModel model = blogWatchersService.getBlogWatchers(space.getKey());
                BlogWatchersResourceModel resourceModel = new BlogWatchersResourceModel();
                List<String> groups = new ArrayList<>();
                List<String> users = new ArrayList<>();
                // Groups are copied by name, while users are kept only when a cloud id is found
                // for them, so unmapped users are dropped.
                for (BlogWatchingGroupModel group: model.getGroups()) {
                    groups.add(group.getName());
                }
                for (BlogWatchingUserModel user: model.getUsers()) {
                    String cloudId = getCloudIdOrNull(user.getUsername(), appCloudMigrationGateway, transferId);
                    if (cloudId != null)
                    {
                        users.add(cloudId);
                    }
                }
                // Spaces with no group and no mapped user write nothing; their count stays in
                // chunkSize and is reported by the next record.
                if (groups.size() > 0 || users.size() > 0)
                {
                    resourceModel.setGroups(groups);
                    resourceModel.setUsers(users);
                    resourceModel.setSpaceKey(space.getKey());
                    ObjectMapper mapper = new ObjectMapper();
                    String json = mapper.writeValueAsString(resourceModel);
                    // Progress uses chunkCount over chunkTotal. With 3 spaces the total is 4,
                    // and the first space reports 1/4, which is 25.
                    int chunkProgressPercent = (int) (((float)chunkCount / (float)chunkTotal) * 100.0f);

                    // The Jackson JSON ends in a closing brace, which is cut off so percent, total
                    // and chunkSize can be appended as extra fields before the object is closed
                    // again.
                    json = json.substring(0, json.length()-1) +
                            ",\"percent\":"+String.valueOf(chunkProgressPercent) +
                            ",\"total\": " + chunkTotal+
                            ",\"chunkSize\":"+chunkSize+"}";
                    OutputStream outputStream = appCloudMigrationGateway.createAppData(transferId, "space-config");
                    log.warn(json);
                    outputStream.write(json.getBytes());
                    outputStream.close();
                    // Reset so the next record counts only the spaces after this one.
                    chunkSize = 0;
                }
            }
            // The finished record reports chunkSize plus one, so the chunkSize values of all
            // records add up to chunkTotal. For example, with space A written, B skipped and C
            // written, the records report 1, 2 and then 1, totalling 4.
            OutputStream outputStream = appCloudMigrationGateway.createAppData(transferId, "finished");
            String json =  "{\"total\": " + chunkTotal+
                    ",\"chunkSize\":"+ (chunkSize+1) +"}";
            outputStream.write(json.getBytes());
            outputStream.close();
        } catch (Exception e) {
            log.error("Error while running the migration", e);
            throw new RuntimeException("Error while running the migration", e);
        }
    }

    /**
     * The cloud key and the server key identify this app on both sides of the migration; the
     * server key is the same plugin key used for the license details.
     */
    public String getCloudAppKey() {
        return "better-blogs-for-confluence";
    }

    public String getServerAppKey() {
        return "com.valvofen.plugins.betterblogs";
    }


    /**
     * Returns the cloud account id mapped to the user's key, or null when the username is unknown
     * or the mapping has no entry. Any exception is logged and rethrown, which aborts the whole
     * migration.
     */
    private String getCloudIdOrNull(String userName, AppCloudMigrationGateway appCloudMigrationGateway, String transferId) {

        try {
            ConfluenceUser user = userAccessor.getUserByName(userName);

            if (user == null) {
                return null;
            }

            String userKey = user.getKey().getStringValue();
            // The mapping is queried with a single prefixed key, and the same prefixed key reads
            // the result back.
            Map<String, String> userMapping = appCloudMigrationGateway.getMappingById(transferId, "identity:user", Collections.singleton("confluence.userkey/" + userKey));
            return userMapping.get("confluence.userkey/" + userKey);
        } catch (Exception e) {
            log.error("An exception occurred extracting the CloudId", e.getLocalizedMessage());
            throw e;
        }
    }


    /**
     * Builds a new mutable set of the four scopes on each call.
     */
    public Set<AccessScope> getDataAccessScopes() {
        return Stream.of(AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

}
