/*
 * Runs as a migration listener that packs all board settings, views, retro categories and
 * retrospectives into one JSON document. On start, each getter reads its records from a service
 * and turns them into beans. The beans are gathered into a MigratedStoryMapsBean, and a Gson
 * instance with custom Date and JsonNode serializers writes it out. The resulting text is streamed
 * as UTF-8 to the gateway's app-data stream for the given transfer id. The app keys and access
 * scopes returned here link the server data to the matching cloud app.
 */
package com.valvofen.plugins.easyagile.userstorymaps.migration;

import com.valvofen.plugins.easyagile.userstorymaps.ao.BoardSettings;
import com.valvofen.plugins.easyagile.userstorymaps.ao.View;
import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroCategoryBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewBean;
import com.valvofen.plugins.easyagile.userstorymaps.services.BoardSettingsService;
import com.valvofen.plugins.easyagile.userstorymaps.services.RetroParticipantsService;
import com.valvofen.plugins.easyagile.userstorymaps.services.RetroService;
import com.valvofen.plugins.easyagile.userstorymaps.services.ViewService;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class StoryMapsCloudMigrationListener implements DiscoverableListener {
    private static final Logger log = LoggerFactory.getLogger(StoryMapsCloudMigrationListener.class);

    private BoardSettingsService boardSettingsService;

    private ViewService viewService;

    private RetroService retroService;

    private RetroParticipantsService retroParticipantsService;

    @Inject
    public StoryMapsCloudMigrationListener(BoardSettingsService boardSettingsService,
                                           ViewService viewService,
                                           RetroService retroService,
                                           RetroParticipantsService retroParticipantsService) {
        this.boardSettingsService = boardSettingsService;
        this.viewService = viewService;
        this.retroService = retroService;
        this.retroParticipantsService = retroParticipantsService;
    }


    /**
     * Builds the whole payload in memory, then writes it in a single stream. Any failure while
     * reading, serializing or writing is logged and rethrown as a RuntimeException, so the
     * migration sees the job fail rather than finish with partial data.
     */
    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId,
                                    MigrationDetailsV1 migrationDetails) {
        try {
            log.info("Easy Agile TeamRhythm migration job started for transferId: {}", transferId);
            Long startTime  = System.currentTimeMillis();
            Gson gson = createGsonInstance();

            MigratedStoryMapsBean migratedStoryMapsBean = new MigratedStoryMapsBean();
            migratedStoryMapsBean.boardSettings = getBoardSettings();
            migratedStoryMapsBean.views = getViews();
            migratedStoryMapsBean.retroCategories = getRetroCategories();
            migratedStoryMapsBean.retrospectives = getRetros();

            String json = gson.toJson(migratedStoryMapsBean);
            // Try-with-resources closes the app-data stream once the bytes are written, including
            // when write throws.
            try (OutputStream appData = gateway.createAppData(transferId)) {
                appData.write(json.getBytes(StandardCharsets.UTF_8));
            }
            Long currentTime  = System.currentTimeMillis();
            log.info("Easy Agile TeamRhythm migration job for {} completed after {} ms.", transferId, (currentTime - startTime));
        } catch (Exception e) {
            log.error("Failed to migrate Story Maps data", e);
            throw new RuntimeException("Failed to migrate Story Maps data", e);
        }
    }

    /**
     * If the system property valvofen.issue.key is set and not empty, its value is appended to the
     * base key. For example, "ABC-1" gives "com.kretar.jira.plugin.user-story-map-ABC-1".
     * Otherwise the base key is returned as is.
     */
    @Override
    public String getCloudAppKey() {
        String testIssueKey = System.getProperty("valvofen.issue.key");
        if (StringUtils.isNotEmpty(testIssueKey))
            return "com.kretar.jira.plugin.user-story-map-" + testIssueKey;
        return "com.kretar.jira.plugin.user-story-map";
    }

    @Override
    public String getServerAppKey() {
        return "com.kretar.jira.plugin.user-story-map";
    }


    /**
     * Returns a new mutable HashSet of the four scopes each time it is called.
     */
    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER, AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Dates are written as epoch milliseconds, not formatted strings. A JsonNode is read by index
     * from 0 to size()-1, and each element's asText() becomes a string in a JSON array, so [1,
     * "a"] is written as ["1","a"].
     */
    public Gson createGsonInstance() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> {
                    return new JsonPrimitive(src.getTime());
                })
                .registerTypeAdapter(JsonNode.class, (JsonSerializer<JsonNode>) (src, typeOfSrc, context) -> {
                    JsonArray array = new JsonArray();
                    for (int i = 0; i < src.size(); i++) {
                        array.add(new JsonPrimitive(src.get(i).asText()));
                    }
                    return array;
                }).create();
    }

    /**
     * Converts every stored board setting to a bean with the service's toBean and keeps the
     * service's order. An empty store gives an empty list.
     */
    public List<BoardSettingsBean> getBoardSettings() {
        BoardSettings[] allBoardSettings = this.boardSettingsService.getAllBoardSettings();
        List<BoardSettingsBean> allBoardSettingsBeans = new ArrayList<>();
        for(BoardSettings boardSettings : allBoardSettings) {
            allBoardSettingsBeans.add(this.boardSettingsService.toBean(boardSettings));
        }
        return allBoardSettingsBeans;
    }

    public List<ViewBean> getViews() {
        View[] allViews = this.viewService.getAllViews();
        List<ViewBean> allViewBeans = new ArrayList<>();
        for(View view : allViews) {
            // Each view is converted with an empty string and true as the second and third
            // arguments.
            allViewBeans.add(this.viewService.toBean(view, "", true));
        }
        return allViewBeans;
    }

    /**
     * The first map copies each service bean's fields into a new RetroWithParticipantsBean through
     * shallowCopy. The second map looks up participants by the copied id, so the copy has to
     * happen before the lookup.
     */
    public List<RetroWithParticipantsBean> getRetros() {
        return Arrays.stream(this.retroService.getAllRetros())
                .map(bean -> {
                    RetroWithParticipantsBean retroBeanWithParticipants = new RetroWithParticipantsBean();
                    bean.shallowCopy(retroBeanWithParticipants);
                    return retroBeanWithParticipants;
                })
                .map(bean -> {
                    bean.participants = this.retroParticipantsService.getRetroParticipants(bean.id);
                    return bean;
                }).collect(Collectors.toList());
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the service's array.
     */
    public List<RetroCategoryBean> getRetroCategories() {
        return Arrays.asList(this.retroService.getAllRetroCategories());
    }
}
