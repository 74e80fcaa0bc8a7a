package example;

import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroItemResource;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroResource;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.GsonBuilder;

import host.JiraHost;

/**
 * Starts the stand-in Jira host with a user and a software project, loads the User Story Maps plugin (running its
 * upgrade tasks), and as that user creates a named retro on board 1, adds an item to it, and prints the retro as
 * GET retro/{id} returns it.
 */
public class UserStoryMapsExample {
    public static void main(String[] args) throws Exception {
        String pluginKey = "com.kretar.jira.plugin.user-story-map";
        // The host is AutoCloseable and is closed at the end of the block, even when a call
        // throws.
        try (JiraHost host = new JiraHost()) {
            ApplicationUser user = host.addUser("u1", "key-u1", "User One", "u1@example.com");
            host.addProject("SW", "software");

            host.load(pluginKey);
            System.out.println("Loaded " + pluginKey + " " + host.getPlugin(pluginKey).getPluginInformation().getVersion());
            System.out.println("Components: " + host.components());
            System.out.println("Upgrade tasks run: " + host.upgradeTasksRun());

            // The user is set before the resources are created, so the retro and its item are made
            // as that user.
            host.setCurrentUser(user);
            RetroResource retros = host.create(RetroResource.class);
            RetroBean newRetro = new RetroBean();
            newRetro.boardId = 1;
            newRetro.name = "Sprint 1 retro";
            RetroBean created = (RetroBean) retros.createNamedRetro(newRetro).getEntity();

            RetroItemBean item = new RetroItemBean();
            item.retroId = created.id;
            // This needs the created retro to have at least one column; an empty columns array
            // throws ArrayIndexOutOfBoundsException here.
            item.columnId = created.columns[0].id;
            item.description = "Pair on the tricky stories";
            System.out.println("POST retroItems: " + host.create(RetroItemResource.class).createRetroItem(item).getStatus());

            // getRetroById takes the id as a string. The entity stays an Object because Gson
            // serializes whatever type it is at runtime.
            Object retro = retros.getRetroById(String.valueOf(created.id)).getEntity();
            System.out.println("GET retro/" + created.id + ":\n" + new GsonBuilder().setPrettyPrinting().create().toJson(retro));
        }
    }
}
