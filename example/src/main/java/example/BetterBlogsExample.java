package example;

import com.valvofen.plugins.betterblogs.action.BlogWatchersManagerAction;
import com.valvofen.plugins.betterblogs.rest.BlogWatchersRequest;
import com.valvofen.plugins.betterblogs.rest.BlogWatchersResource;
import com.atlassian.confluence.user.ConfluenceUser;

import host.ConfluenceHost;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Starts the stand-in Confluence host with a space and a few users, loads the Better Blogs plugin, and as the
 * space admin adds a blog watcher and a watching group through the plugin's REST resource, then prints the
 * watchers JSON of the space-admin page.
 */
public class BetterBlogsExample {
    /**
     * The host is AutoCloseable, so every step runs inside try-with-resources and the host is
     * closed even when a call throws.
     */
    public static void main(String[] args) throws Exception {
        String pluginKey = "com.valvofen.plugins.betterblogs";
        try (ConfluenceHost host = new ConfluenceHost()) {
            ConfluenceUser alice = host.addUser("alice", "key-alice", "Alice Admin", "alice@example.com");
            host.addUser("bob", "key-bob", "Bob Blogger", "bob@example.com");
            host.addUser("carol", "key-carol", "Carol Coder", "carol@example.com");
            host.addGroup("devs", "bob", "carol");
            host.addSpace(1, "DOC", "Documentation");

            host.load(pluginKey);
            System.out.println("Loaded " + pluginKey + " " + host.getPlugin(pluginKey).getPluginInformation().getVersion());
            System.out.println("Components: " + host.components());

            // The current user and request are set before any plugin object is created or called.
            // The watchers page action takes its space from the request's "key" parameter, so
            // "DOC" here must match the space key given to the REST calls.
            host.setCurrentUser(alice);
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/plugins/betterblogs/blog-watchers.action");
            request.setParameter("key", "DOC");
            host.setRequest(request);

            BlogWatchersResource resource = host.create(BlogWatchersResource.class);
            BlogWatchersRequest watcher = new BlogWatchersRequest();
            watcher.setUsername("bob");
            // getStatus prints the HTTP status of each REST response.
            System.out.println("PUT DOC/watcher bob: " + resource.addBlogWatcher("DOC", watcher).getStatus());
            BlogWatchersRequest group = new BlogWatchersRequest();
            group.setGroupName("devs");
            System.out.println("PUT DOC/group devs: " + resource.addBlogWatchingGroup("DOC", group).getStatus());

            // The action is read only after both PUTs, so its JSON covers the watcher and the
            // group just added.
            BlogWatchersManagerAction action = host.create(BlogWatchersManagerAction.class);
            System.out.println("Watchers page: " + action.getBlogWatchers());
        }
    }
}
