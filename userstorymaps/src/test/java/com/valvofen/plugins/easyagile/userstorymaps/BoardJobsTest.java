package com.valvofen.plugins.easyagile.userstorymaps;

import com.valvofen.plugins.easyagile.userstorymaps.actions.EasyAgileUserStoryMapAction;
import com.valvofen.plugins.easyagile.userstorymaps.actions.EasyAgileUserStoryMapAdminAction;
import com.valvofen.plugins.easyagile.userstorymaps.actions.EasyAgileUserStoryMapAdminImportAction;
import com.valvofen.plugins.easyagile.userstorymaps.ao.Retro;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroCategory;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItem;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemReaction;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroVote;
import com.valvofen.plugins.easyagile.userstorymaps.ao.migrations.M01_ExtraRetroCategories;
import com.valvofen.plugins.easyagile.userstorymaps.ao.migrations.M02_FixRetroColumnSortOrder;
import com.valvofen.plugins.easyagile.userstorymaps.ao.migrations.M03_RetroEmojiReactions;
import com.valvofen.plugins.easyagile.userstorymaps.api.IsSoftwareProjectCondition;
import com.valvofen.plugins.easyagile.userstorymaps.migration.StoryMapsCloudMigrationListener;
import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsResource;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ThirdLevelBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewFilterBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewListBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewResource;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Views, board settings, the story-map and admin pages, the project-type condition, the upgrade tasks and the
 * cloud migration.
 */
class BoardJobsTest extends JiraPluginTestBase {

    /**
     * Builds a view on board 1 with one filter whose value is a JSON array holding the single
     * string given: value u2 gives ["u2"]. The value is placed inside the JSON text as is, so it
     * must not contain a quote or a backslash.
     */
    private static ViewBean view(String name, String field, String level, String value) throws Exception {
        ViewFilterBean filter = new ViewFilterBean();
        filter.field = field;
        filter.level = level;
        filter.value = new ObjectMapper().readTree("[\"" + value + "\"]");
        ViewBean view = new ViewBean();
        view.boardId = 1;
        view.name = name;
        view.filters = new ViewFilterBean[] {filter};
        return view;
    }

    @Test
    void viewsBelongToTheirOwners() throws Exception {
        ViewResource views = host.create(ViewResource.class);
        // The view is created as the starting user, u1, and the response carries the generated id
        // and a creation time.
        ViewBean created = entity(200, views.createView(view("Mine", "assignee", "Issues", "u2")));
        assertNotNull(created.createdAt);
        String id = String.valueOf(created.id);
        ViewListBean list = entity(200, views.getViewsForBoardId("1"));
        assertEquals("Mine", list.results.get(0).name);
        // The board's list leaves out the filters, so only the single read returns them, and the
        // filter value comes back as the same JSON array text.
        assertNull(list.results.get(0).filters);
        ViewBean read = entity(200, views.getViewById(id));
        assertEquals("[\"u2\"]", read.filters[0].value.toString());

        // An update answers 204 with no body and replaces the name and filters together, so
        // afterwards only the status filter remains.
        assertEquals(204, views.updateView(id, view("Ours", "status", "Global", "done")).getStatus());
        read = entity(200, views.getViewById(id));
        assertEquals("Ours", read.name);
        assertEquals(List.of("status"), Arrays.stream(read.filters).map(f -> f.field).collect(Collectors.toList()));

        // A filter level outside the accepted ones (Bad here) and a view with no filters array are
        // both refused with 400.
        assertEquals(400, views.createView(view("Bad", "assignee", "Bad", "u2")).getStatus());
        ViewBean noFilters = view("None", "assignee", "Issues", "u2");
        noFilters.filters = null;
        assertEquals(400, views.createView(noFilters).getStatus());

        // As u2, changing or deleting u1's view and creating a view whose owner is someone else
        // all give 403.
        host.setCurrentUser(u2);
        assertEquals(403, views.updateView(id, view("Theirs", "status", "Global", "done")).getStatus());
        assertEquals(403, views.deleteView(id).getStatus());
        ViewBean forU3 = view("For u3", "assignee", "Issues", "u3");
        forU3.owner = "key-u3";
        assertEquals(403, views.createView(forU3).getStatus());

        // Back as u1, the same view owned by key-u3 is accepted, the stored owner is key-u3 rather
        // than the creator, and u1 may still delete it.
        host.setCurrentUser(u1);
        ViewBean u3View = entity(200, views.createView(forU3));
        assertEquals("key-u3", ((ViewBean) entity(200, views.getViewById(String.valueOf(u3View.id)))).owner);
        assertEquals(204, views.deleteView(String.valueOf(u3View.id)).getStatus());
        assertEquals(204, views.deleteView(id).getStatus());
        // Once the view is deleted, reading it gives 404 rather than an empty entity.
        assertEquals(404, views.getViewById(id).getStatus());
    }

    /**
     * The issue type, link type and project ids are fixed, so only the link direction differs
     * between cases.
     */
    private static ThirdLevelBean thirdLevel(String direction) {
        ThirdLevelBean thirdLevel = new ThirdLevelBean();
        thirdLevel.issueTypeId = "10001";
        thirdLevel.linkTypeId = "10100";
        thirdLevel.projectId = "10000";
        thirdLevel.linkDirection = direction;
        return thirdLevel;
    }

    @Test
    void boardSettingsKeepCardFieldsAndTheThirdLevel() {
        BoardSettingsResource settings = host.create(BoardSettingsResource.class);
        BoardSettingsBean fields = new BoardSettingsBean();
        fields.extraIssueCardFields = new String[] {"a", "b"};
        // Settings are stored per board id, passed as a string; two extra card fields are
        // accepted.
        assertEquals(204, settings.createBoardSettings("1", fields).getStatus());
        BoardSettingsBean stored = entity(200, settings.getBoardSettings("1"));
        assertArrayEquals(new String[] {"a", "b"}, stored.extraIssueCardFields);
        fields.extraIssueCardFields = new String[] {"a", "b", "c", "d"};
        // Four extra card fields are refused with 400, so the allowed count is at least two and
        // below four.
        assertEquals(400, settings.createBoardSettings("1", fields).getStatus());

        BoardSettingsBean third = new BoardSettingsBean();
        third.thirdLevel = thirdLevel("inwardIssue");
        // A second write to board 1 carries only the third level; the stored copy records the
        // writer's key (key-u1 here) along with the ids and direction that were sent.
        assertEquals(204, settings.createBoardSettings("1", third).getStatus());
        stored = entity(200, settings.getBoardSettings("1"));
        assertEquals("key-u1", stored.thirdLevel.lastUpdatedByUserId);
        assertEquals("inwardIssue", stored.thirdLevel.linkDirection);
        assertEquals("10001", stored.thirdLevel.issueTypeId);
        third.thirdLevel = thirdLevel("sideways");
        // A link direction other than inwardIssue, here sideways, is refused with 400.
        assertEquals(400, settings.createBoardSettings("1", third).getStatus());

        // A board that has no stored settings gives 404.
        assertEquals(404, settings.getBoardSettings("2").getStatus());
    }

    /**
     * A new action is made on each call, so the call made while the development properties are set
     * reads them afresh; the rendered data string is parsed as a JSON object.
     */
    private JsonObject storyMapData() {
        return JsonParser.parseString(host.create(EasyAgileUserStoryMapAction.class).getEasyAgileStoryMapsData()).getAsJsonObject();
    }

    @Test
    void theStoryMapPageGetsItsDataAndTheAdminPagesShow() {
        // The project key SW comes from the request path and board 3 from the rapidView parameter;
        // the data reports them as projectKey and rapidViewId.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/plugins/storymap/SW");
        request.setParameter("rapidView", "3");
        host.setRequest(request);
        assertEquals("success", host.create(EasyAgileUserStoryMapAction.class).doShowMap());

        JsonObject data = storyMapData();
        assertEquals("SW", data.get("projectKey").getAsString());
        assertEquals("3", data.get("rapidViewId").getAsString());
        assertEquals("u1", data.get("userName").getAsString());
        assertEquals("u1@example.com", data.get("userEmail").getAsString());
        assertEquals("User One", data.get("fullName").getAsString());
        assertEquals("key-u1", data.get("userKey").getAsString());
        // Both versions are compared with what the host reports, so the test holds whatever
        // jira.software.version is set to.
        assertEquals(host.getPlugin("com.pyxis.greenhopper.jira").getPluginInformation().getVersion(), data.get("jiraSoftwareVersion").getAsString());
        assertEquals(host.getPlugin("com.kretar.jira.plugin.user-story-map").getPluginInformation().getVersion(), data.get("pluginVersion").getAsString());
        assertEquals("production", data.get("environment").getAsString());
        // Production renders two header lines; with the two properties below set, four are
        // expected.
        assertEquals(2, data.get("wrmHeaderLines").getAsInt());
        JsonObject licence = data.getAsJsonObject("licenseDetailsModel");
        // The host has no licence and no host SEN, so the model shows the No host SEN text and is
        // inactive.
        assertEquals("No host SEN", licence.get("hostSen").getAsString());
        assertFalse(licence.get("active").getAsBoolean());

        System.setProperty("valvofen.dev.mode", "");
        System.setProperty("plugin.webresource.javascript.try.catch.wrapping", "true");
        // The properties are cleared in finally, so a failing assertion cannot leave development
        // mode on for later tests.
        try {
            data = storyMapData();
            assertEquals("development", data.get("environment").getAsString());
            assertEquals(4, data.get("wrmHeaderLines").getAsInt());
        } finally {
            System.clearProperty("valvofen.dev.mode");
            System.clearProperty("plugin.webresource.javascript.try.catch.wrapping");
        }

        // Both admin actions use the same doShowMapAdmin method, and each must return success for
        // the current user.
        assertEquals("success", host.create(EasyAgileUserStoryMapAdminAction.class).doShowMapAdmin());
        assertEquals("success", host.create(EasyAgileUserStoryMapAdminImportAction.class).doShowMapAdmin());
    }

    @Test
    void theWebItemShowsForSoftwareProjectsOnly() {
        IsSoftwareProjectCondition condition = host.create(IsSoftwareProjectCondition.class);
        // SW shows the web item and BIZ does not, and a context with no projectKey gives false
        // rather than an exception.
        assertTrue(condition.shouldDisplay(Map.of("projectKey", "SW")));
        assertFalse(condition.shouldDisplay(Map.of("projectKey", "BIZ")));
        assertFalse(condition.shouldDisplay(Map.of()));
    }

    /**
     * Creates and saves a column of the given retro with its position, name and action flag, so
     * M02 sees the rows as they were before it ran.
     */
    private RetroColumn column(ActiveObjects ao, Retro retro, int position, String name, boolean isActionColumn) {
        RetroColumn column = ao.create(RetroColumn.class);
        column.setRetro(retro);
        column.setPosition(position);
        column.setName(name);
        column.setIsActionColumn(isActionColumn);
        column.save();
        return column;
    }

    @Test
    void theUpgradeTasksMendDataOfTheOldShape() {
        // Works on the plugin's ActiveObjects directly and calls each task by hand with the
        // version that comes before it, so each task runs on the rows made here.
        ActiveObjects ao = host.bean(ActiveObjects.class);
        for (String name : new String[] {"A", "B"}) {
            RetroCategory category = ao.create(RetroCategory.class);
            category.setBoardId(7);
            category.setName(name);
            category.save();
        }
        // Board 7 starts with categories A and B; M01 keeps them and adds Development, Process,
        // Roles and Tools, six in all once sorted by name.
        new M01_ExtraRetroCategories().upgrade(ModelVersion.valueOf("0"), ao);
        List<String> names = Arrays.stream(ao.find(RetroCategory.class, Query.select().where("BOARD_ID = ?", 7)))
                .map(RetroCategory::getName).sorted().collect(Collectors.toList());
        assertEquals(List.of("A", "B", "Development", "Process", "Roles", "Tools"), names);

        ao.create(Retro.class);
        Retro retro = ao.create(Retro.class);
        RetroColumn todo = column(ao, retro, 0, "Todo", true);
        column(ao, retro, 1, "Start", false);
        column(ao, retro, 2, "Stop", false);
        RetroItem item = ao.create(RetroItem.class);
        item.setRetro(retro);
        item.save();
        // Votes of 1, -1 and 0, plus one saved with no value, cover every case for M03.
        String[][] votes = {{"key-u1", "1"}, {"key-u2", "-1"}, {"key-u3", "0"}};
        for (String[] vote : votes) {
            RetroVote retroVote = ao.create(RetroVote.class);
            retroVote.setRetroItem(item);
            retroVote.setCreatedBy(vote[0]);
            retroVote.setValue(Integer.valueOf(vote[1]));
            retroVote.save();
        }
        RetroVote unvalued = ao.create(RetroVote.class);
        unvalued.setRetroItem(item);
        unvalued.save();

        new M02_FixRetroColumnSortOrder().upgrade(ModelVersion.valueOf("1"), ao);
        List<RetroColumn> columns = Arrays.stream(ao.get(Retro.class, retro.getID()).getRetroColumns())
                .sorted(Comparator.comparing(RetroColumn::getPosition)).collect(Collectors.toList());
        assertEquals(List.of("Todo", "Start", "Action"), columns.stream().map(RetroColumn::getName).collect(Collectors.toList()));
        assertEquals(todo.getID(), columns.get(2).getID());
        assertTrue(columns.get(2).getIsActionColumn());

        new M03_RetroEmojiReactions().upgrade(ModelVersion.valueOf("2"), ao);
        // Only the non-zero votes become reactions, 1 as +1 and -1 as -1, each keeping its voter;
        // the zero vote and the vote with no value give none, so the store holds two reactions in
        // all.
        List<String> reactions = Arrays.stream(ao.get(RetroItem.class, item.getID()).getReactions())
                .map(reaction -> reaction.getCreatedBy() + " " + reaction.getEmoji()).sorted().collect(Collectors.toList());
        assertEquals(List.of("key-u1 +1", "key-u2 -1"), reactions);
        assertEquals(2, ao.find(RetroItemReaction.class).length);
    }

    @Test
    void aCloudMigrationWritesAllTheBoardData() throws Exception {
        BoardSettingsBean fields = new BoardSettingsBean();
        fields.extraIssueCardFields = new String[] {"a"};
        // One board's settings, one view and one closed retro are set up, so the export has each
        // kind of data to write.
        host.create(BoardSettingsResource.class).createBoardSettings("1", fields);
        host.create(ViewResource.class).createView(view("Mine", "assignee", "Issues", "u2"));
        RetroBean retro = createRetro(1, "R1");
        close(retro);

        // No id mappings are given, and the listener writes everything as one unlabelled stream,
        // read back here as text.
        List<String> appData = host.migrate(Map.of()).appData("");
        assertEquals(1, appData.size());
        JsonObject data = JsonParser.parseString(appData.get(0)).getAsJsonObject();
        assertEquals(1, data.getAsJsonArray("boardSettings").get(0).getAsJsonObject().get("boardId").getAsInt());
        JsonObject view = data.getAsJsonArray("views").get(0).getAsJsonObject();
        assertEquals("[\"u2\"]", view.getAsJsonArray("filters").get(0).getAsJsonObject().get("value").toString());
        // createdAt is exported as a number, not as a date string.
        assertTrue(view.get("createdAt").getAsJsonPrimitive().isNumber());
        assertEquals(7, data.getAsJsonArray("retroCategories").size());
        // The closed retro is exported with its name and its participants, the first of them being
        // u1 by user key.
        JsonObject migrated = data.getAsJsonArray("retrospectives").get(0).getAsJsonObject();
        assertEquals("R1", migrated.get("name").getAsString());
        assertEquals("key-u1", migrated.getAsJsonArray("participants").get(0).getAsJsonObject().get("userId").getAsString());

        // Only the one-argument createAppData is made to throw; the listener, called directly,
        // must end in a RuntimeException rather than return normally.
        AppCloudMigrationGateway refusing = mock(AppCloudMigrationGateway.class);
        when(refusing.createAppData("transfer-2")).thenThrow(new IllegalStateException("upload refused"));
        assertThrows(RuntimeException.class, () -> host.bean(StoryMapsCloudMigrationListener.class)
                .onStartAppMigration(refusing, "transfer-2", new MigrationDetailsV1()));
    }
}
