/*
 * Each test gets a new host with three users (u1 an administrator) and two projects, then the
 * plugin loaded and the retro and retro-item resources built; `close()` disposes of the host after
 * each test. The helper methods wrap resource calls the tests repeat. Each one passes its response
 * through `entity`, so an unexpected HTTP status fails the test as an assertion before the entity
 * is cast to the bean type the caller expects.
 */
package com.valvofen.plugins.easyagile.userstorymaps;

import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroColumnBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemResource;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroResource;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;

import javax.ws.rs.core.Response;

import host.JiraHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Loads the plugin on the stand-in Jira host with users u1 (an administrator), u2 and u3 and the projects SW
 * (software) and BIZ (business); each test calls the plugin as u1 unless it says otherwise.
 */
abstract class JiraPluginTestBase {
    protected JiraHost host;
    protected ApplicationUser u1;
    protected ApplicationUser u2;
    protected ApplicationUser u3;
    protected RetroResource retros;
    protected RetroItemResource items;

    @BeforeEach
    void loadPlugin() throws Exception {
        host = new JiraHost();
        u1 = host.addUser("u1", "key-u1", "User One", "u1@example.com");
        u2 = host.addUser("u2", "key-u2", "User Two", "u2@example.com");
        u3 = host.addUser("u3", "key-u3", "User Three", "u3@example.com");
        // Only u1 is made an administrator; u2 and u3 stay ordinary users, so tests switch to them
        // to check permission rules.
        host.addAdministrator(u1);
        host.addProject("SW", "software");
        host.addProject("BIZ", "business");
        // The plugin is loaded only after the users, administrator and projects are in place.
        host.load("com.kretar.jira.plugin.user-story-map");
        // u1 is the current user when the resources are created and stays so until a test switches
        // user.
        host.setCurrentUser(u1);
        retros = host.create(RetroResource.class);
        items = host.create(RetroItemResource.class);
    }

    @AfterEach
    void close() {
        host.close();
    }

    /** The entity of a response, checking its status first. */
    @SuppressWarnings("unchecked")
    protected static <T> T entity(int status, Response response) {
        // The status is checked first, so a wrong status fails here and not as a
        // `ClassCastException` at the caller. The cast is unchecked, and `T` is inferred from the
        // caller's assignment target.
        assertEquals(status, response.getStatus());
        return (T) response.getEntity();
    }

    protected RetroBean createRetro(Integer boardId, String name) {
        RetroBean retro = new RetroBean();
        retro.boardId = boardId;
        retro.name = name;
        // Creating a named retro must answer 201; the returned bean carries the generated id and
        // the default columns.
        return entity(201, retros.createNamedRetro(retro));
    }

    protected RetroBean getRetro(RetroBean retro) {
        return entity(200, retros.getRetroById(String.valueOf(retro.id)));
    }

    protected static RetroColumnBean column(RetroBean retro, String name) {
        // Matches column names exactly; the first match wins, and a missing name throws
        // `NoSuchElementException`.
        return Arrays.stream(retro.columns).filter(column -> column.name.equals(name)).findFirst().orElseThrow();
    }

    protected static RetroItemBean itemBean(RetroBean retro, String columnName, String description) {
        RetroItemBean item = new RetroItemBean();
        item.retroId = retro.id;
        // The retro bean passed in must already hold its columns, as beans from `createRetro` or
        // `getRetro` do.
        item.columnId = column(retro, columnName).id;
        item.description = description;
        return item;
    }

    protected RetroItemBean addItem(RetroBean retro, String columnName, String description) {
        return entity(201, items.createRetroItem(itemBean(retro, columnName, description)));
    }

    protected RetroItemBean getItem(RetroItemBean item) {
        return entity(200, items.getRetroItemById(String.valueOf(item.id), null));
    }

    /**
     * This overloads the no-argument JUnit teardown `close()`. It closes one retro and expects
     * 201, not 200.
     */
    protected RetroBean close(RetroBean retro) {
        return entity(201, retros.closeRetro(retro.id));
    }
}
