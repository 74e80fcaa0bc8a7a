/*
 * Each test builds a new host with users, the devs group and space DOC, loads the plugin into it,
 * and drives it as the host would. Changes go through one BlogWatchersResource, which takes the
 * space key as an argument; reads go through new action objects, which take the space from the
 * request's key parameter, so actAs decides which user and space a page sees. The mail test wires
 * its own BlogPublishedListener with a licence check mocked to true and polls the host's mail
 * list, while the migration, licence and lookup tests call the host and its beans directly.
 */
package com.valvofen.plugins.betterblogs;

import com.valvofen.plugins.betterblogs.action.BlogWatchersManagerAction;
import com.valvofen.plugins.betterblogs.action.BlogWatchersOptOutAction;
import com.valvofen.plugins.betterblogs.license.LicenseConditionEvaluator;
import com.valvofen.plugins.betterblogs.license.LicenseConditionEvaluatorImpl;
import com.valvofen.plugins.betterblogs.license.LicenseConditionType;
import com.valvofen.plugins.betterblogs.listeners.BlogPublishedListener;
import com.valvofen.plugins.betterblogs.model.LicenseDetailsModel;
import com.valvofen.plugins.betterblogs.model.BlogWatchersOptionsModel;
import com.valvofen.plugins.betterblogs.rest.BlogWatchersOptOutRequest;
import com.valvofen.plugins.betterblogs.rest.BlogWatchersRequest;
import com.valvofen.plugins.betterblogs.rest.BlogWatchersResource;
import com.valvofen.plugins.betterblogs.service.BlogWatcherOptOutService;
import com.valvofen.plugins.betterblogs.service.BlogWatcherOptionsService;
import com.valvofen.plugins.betterblogs.service.BlogWatchersService;
import com.valvofen.plugins.betterblogs.service.UserAndGroupService;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.ConfluenceHost;
import host.MigrationGateway;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The plugin's jobs on space DOC, through the plugin as the stand-in Confluence host loads and calls it: alice is the
 * space admin, bob and carol have email, dave has none, and the group devs holds bob, carol and dave.
 */
class BetterBlogsTest {
    /**
     * A new host for every test, closed after it; every user, group, space, bean and mail a test
     * touches comes from this instance.
     */
    private ConfluenceHost host;
    /**
     * Kept so tests can switch the current user with actAs and read user keys; dave is only
     * reached through the devs group.
     */
    private ConfluenceUser alice;
    private ConfluenceUser bob;
    private ConfluenceUser carol;
    /**
     * Made while alice is current and the request names DOC, and reused after actAs switches user;
     * each of its calls names its space itself.
     */
    private BlogWatchersResource resource;

    @BeforeEach
    void loadPlugin() throws Exception {
        host = new ConfluenceHost();
        alice = host.addUser("alice", "key-alice", "Alice Admin", "alice@example.com");
        bob = host.addUser("bob", "key-bob", "Bob Blogger", "bob@example.com");
        carol = host.addUser("carol", "key-carol", "Carol Coder", "carol@example.com");
        host.addUser("dave", "key-dave", "Dave Dev", null);
        // dave is in devs but has no email, so in the mail test he gets no mail in either round.
        host.addGroup("devs", "bob", "carol", "dave");
        // Space id 1 is the id the migration test maps to cloud-space-1.
        host.addSpace(1, "DOC", "Documentation");
        host.load("com.valvofen.plugins.betterblogs");
        // Sets alice and a DOC request before the resource is made; tests that need another user
        // or space call actAs again.
        actAs(alice, "DOC");
        resource = host.create(BlogWatchersResource.class);
    }

    @AfterEach
    void close() {
        host.close();
    }

    /**
     * Sets the current user and a fresh request whose only parameter is key; the actions read the
     * space from it, so a key that names no space, such as NOPE, gives empty watcher lists and an
     * error from the opt-out page.
     */
    private void actAs(ConfluenceUser user, String spaceKey) {
        host.setCurrentUser(user);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("key", spaceKey);
        host.setRequest(request);
    }

    /**
     * Either argument may be null; the tests pass a username for watcher calls and a group name
     * for group calls.
     */
    private static BlogWatchersRequest watcher(String username, String groupName) {
        BlogWatchersRequest request = new BlogWatchersRequest();
        request.setUsername(username);
        request.setGroupName(groupName);
        return request;
    }

    /**
     * Sends the user's key string in the request body and fails the test on any status but 200.
     */
    private void optOut(ConfluenceUser user) {
        BlogWatchersOptOutRequest request = new BlogWatchersOptOutRequest();
        request.setUserKey(user.getKey().getStringValue());
        assertEquals(200, resource.addBlogWatcherOptOut("DOC", request).getStatus());
    }

    /**
     * Sends a new options model with only disableOptOut set, and fails the test on any status but
     * 200.
     */
    private void disableOptOut() {
        BlogWatchersOptionsModel options = new BlogWatchersOptionsModel();
        options.setDisableOptOut(true);
        assertEquals(200, resource.setSpaceOptions("DOC", options).getStatus());
    }

    /**
     * A new action per call, parsed as one JSON object; the keys the tests read are spaceKey,
     * users, groups, spaceOptions and licenseDetailsModel.
     */
    private JsonObject watchersPage() {
        return JsonParser.parseString(host.create(BlogWatchersManagerAction.class).getBlogWatchers()).getAsJsonObject();
    }

    /**
     * Returns the result string of post on a new action; the tests see success, none and error.
     */
    private String optOutPage() {
        return host.create(BlogWatchersOptOutAction.class).post();
    }

    @Test
    void watchingASpaceBlog() {
        assertEquals(200, resource.addBlogWatcher("DOC", watcher("bob", null)).getStatus());
        // The first users entry holds both the username and the profilePicture path.
        JsonObject user = watchersPage().getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("bob", user.get("username").getAsString());
        assertEquals("/download/attachments/profilepics/bob.png", user.get("profilePicture").getAsString());

        // An unknown username still answers 200 but adds nobody, so the users list stays at one.
        assertEquals(200, resource.addBlogWatcher("DOC", watcher("nobody", null)).getStatus());
        assertEquals(1, watchersPage().getAsJsonArray("users").size());

        assertEquals(200, resource.removeBlogWatcher("DOC", watcher("bob", null)).getStatus());
        assertEquals(0, watchersPage().getAsJsonArray("users").size());
    }

    @Test
    void aGroupWatchesOnceAndStops() {
        // The same group is added twice: the second call also answers 200, yet groups holds devs
        // once.
        resource.addBlogWatchingGroup("DOC", watcher(null, "devs"));
        assertEquals(200, resource.addBlogWatchingGroup("DOC", watcher(null, "devs")).getStatus());
        assertEquals("[{\"name\":\"devs\"}]", watchersPage().getAsJsonArray("groups").toString());

        host.addGroup("ops", "carol");
        resource.addBlogWatchingGroup("DOC", watcher(null, "ops"));
        // carol is in both devs and ops but is listed once; the names are sorted first because
        // this check does not depend on the service's order.
        List<String> members = names(host.bean(BlogWatchersService.class).getUsersWatchingSpaceBlog(host.getSpace("DOC")));
        members.sort(null);
        assertEquals(List.of("bob", "carol", "dave"), members);

        // Removing both groups leaves the groups list empty.
        resource.removeBlogWatchingGroup("DOC", watcher(null, "ops"));
        assertEquals(200, resource.removeBlogWatchingGroup("DOC", watcher(null, "devs")).getStatus());
        assertEquals(0, watchersPage().getAsJsonArray("groups").size());
    }

    @Test
    void optingOutAndBackIn() {
        BlogWatcherOptOutService optOuts = host.bean(BlogWatcherOptOutService.class);
        String carolKey = carol.getKey().getStringValue();
        resource.addBlogWatcher("DOC", watcher("carol", null));
        // carol opts out as herself; afterwards the page lists no users, though she was added as a
        // direct watcher just above.
        actAs(carol, "DOC");
        optOut(carol);
        assertTrue(optOuts.userIsOptedOut("DOC", carolKey));
        assertEquals(0, watchersPage().getAsJsonArray("users").size());

        // The first opt-in only clears her opt-out record: the call answers 200 and she is no
        // longer opted out, but her direct watch does not come back, so users stays empty.
        assertEquals(200, resource.removeBlogWatcherOptOut("DOC", carolKey).getStatus());
        assertFalse(optOuts.userIsOptedOut("DOC", carolKey));
        assertEquals(0, watchersPage().getAsJsonArray("users").size());

        // With no subscription at all, opting back in makes her a direct watcher.
        resource.removeBlogWatcherOptOut("DOC", carolKey);
        assertEquals("carol", watchersPage().getAsJsonArray("users").get(0).getAsJsonObject().get("username").getAsString());
    }

    @Test
    void disablingOptOutLetsOptedOutMembersBackIn() {
        resource.addBlogWatchingGroup("DOC", watcher(null, "devs"));
        actAs(bob, "DOC");
        optOut(bob);
        BlogWatchersService watchers = host.bean(BlogWatchersService.class);
        // List.equals checks order here, so bob's opt-out must leave carol and dave in exactly
        // this order.
        assertEquals(List.of("carol", "dave"), names(watchers.getUsersWatchingSpaceBlog(host.getSpace("DOC"))));

        // With opt-out disabled the page reports the flag, and bob counts as a watcher again
        // although the test never cleared his opt-out.
        disableOptOut();
        assertTrue(watchersPage().getAsJsonObject("spaceOptions").get("disableOptOut").getAsBoolean());
        assertEquals(List.of("bob", "carol", "dave"), names(watchers.getUsersWatchingSpaceBlog(host.getSpace("DOC"))));
    }

    /**
     * Maps users to usernames, keeping the list's order.
     */
    private static List<String> names(List<ConfluenceUser> users) {
        List<String> names = new ArrayList<>();
        users.forEach(user -> names.add(user.getName()));
        return names;
    }

    @Test
    void theWatchersPageShowsWatchersOptionsAndNoLicence() {
        BlogWatchersManagerAction action = host.create(BlogWatchersManagerAction.class);
        // A new action's doDefault answers input, and this host has no licence, so getIsLicensed
        // is false.
        assertEquals("input", action.doDefault());
        assertFalse(action.getIsLicensed());

        JsonObject page = watchersPage();
        assertEquals("DOC", page.get("spaceKey").getAsString());
        assertTrue(page.getAsJsonArray("users").isEmpty());
        assertTrue(page.getAsJsonArray("groups").isEmpty());
        assertFalse(page.getAsJsonObject("spaceOptions").get("disableOptOut").getAsBoolean());
        // The licence details hold only hostSen, matching the unlicensed evaluator in the licence
        // test, whose plugin key is null.
        assertEquals("{\"hostSen\":\"No host SEN\"}", page.getAsJsonObject("licenseDetailsModel").toString());

        // A key that names no space gives an empty groups list instead of a failure.
        actAs(alice, "NOPE");
        assertTrue(watchersPage().getAsJsonArray("groups").isEmpty());
    }

    @Test
    void theOptOutPageAnswersBySubscription() {
        // post is never called on this instance, yet its getters answer; after actAs switches to
        // NOPE, the same instance gives an empty space name, so they follow the current request.
        BlogWatchersOptOutAction page = host.create(BlogWatchersOptOutAction.class);
        // alice neither watches DOC nor has opted out, and post answers success.
        assertEquals("success", optOutPage());
        assertEquals("Documentation", page.getSpaceName());
        JsonObject data = JsonParser.parseString(page.getOptOutData()).getAsJsonObject();
        assertEquals("DOC", data.get("spaceKey").getAsString());
        // userKey is the current user's key, alice's here.
        assertEquals("key-alice", data.get("userKey").getAsString());

        resource.addBlogWatcher("DOC", watcher("alice", null));
        // Once alice watches directly, post answers none.
        assertEquals("none", optOutPage());

        resource.addBlogWatchingGroup("DOC", watcher(null, "devs"));
        actAs(bob, "DOC");
        // bob, who watches only through devs, also gets none until he opts out; then post answers
        // success again.
        assertEquals("none", optOutPage());
        optOut(bob);
        assertEquals("success", optOutPage());

        actAs(bob, "NOPE");
        // A key that names no space gives error and an empty space name.
        assertEquals("error", optOutPage());
        assertEquals("", page.getSpaceName());
    }

    /** The plugin's own listener, on the unlicensed host, hears the same events and must add no mail of its own. */
    @Test
    void aNewBlogPostMailsTheWatchingGroupWhenLicensed() throws Exception {
        resource.addBlogWatchingGroup("DOC", watcher(null, "devs"));
        actAs(bob, "DOC");
        optOut(bob);
        // Only the licence check is mocked; the listener's other collaborators are the host itself
        // or beans the plugin loaded.
        LicenseConditionEvaluator licensed = mock(LicenseConditionEvaluator.class);
        when(licensed.evaluate(LicenseConditionType.LICENSED)).thenReturn(true);
        BlogPublishedListener listener = new BlogPublishedListener(host.eventPublisher(), host.bean(BlogWatchersService.class),
                host, host, host, host, host, licensed, host.bean(BlogWatcherOptionsService.class));
        // destroy sits in finally so the listener is torn down even when a wait or an assertion
        // fails.
        try {
            publishBlogPost();
            // bob has opted out and dave has no email, so the first post mails carol only. The
            // subject joins the space name and post title with " > ", and the body carries the
            // opt-out link for DOC.
            List<ConfluenceHost.Mail> mails = awaitMails(1);
            assertEquals("carol@example.com", mails.get(0).to());
            assertEquals("Documentation > Release notes", mails.get(0).subject());
            assertTrue(mails.get(0).body().contains("Release notes"));
            assertTrue(mails.get(0).body().contains("/plugins/betterblogs/blog-watchers-optout.action?key=DOC"));

            // After opt-out is disabled, the second post adds two mails, bob then carol, for three
            // in all, because host.mails() keeps the first round; without opt-out the body has no
            // opt-out link.
            disableOptOut();
            publishBlogPost();
            mails = awaitMails(3);
            assertEquals(List.of("bob@example.com", "carol@example.com"), List.of(mails.get(1).to(), mails.get(2).to()));
            assertFalse(mails.get(2).body().contains("blog-watchers-optout.action"));
        } finally {
            listener.destroy();
        }
    }

    private void publishBlogPost() {
        // A new post on each call, always with id 42, in DOC and created by alice; publishing the
        // create event is what the listeners react to.
        BlogPost post = new BlogPost();
        post.setId(42);
        post.setTitle("Release notes");
        post.setSpace(host.getSpace("DOC"));
        post.setCreator(alice);
        host.eventPublisher().publish(new BlogPostCreateEvent(post));
    }

    /** Waits for the listener's delayed send, then checks that exactly this many mails were sent in all. */
    private List<ConfluenceHost.Mail> awaitMails(int count) throws InterruptedException {
        // Polls every 100 ms until count mails exist or 10 s have passed, 100 sleeps at most. For
        // example, a mail that arrives after 250 ms is seen at the check after the third sleep,
        // when waited is 300.
        for (int waited = 0; host.mails().size() < count && waited < 10000; waited += 100) {
            Thread.sleep(100);
        }
        // The extra 300 ms gives any surplus mail time to arrive, so the equality below catches
        // too many mails as well as too few.
        Thread.sleep(300);
        assertEquals(count, host.mails().size());
        // Returns every mail the host holds, earlier rounds included.
        return host.mails();
    }

    @Test
    void aCloudMigrationSendsEachSpaceWithWatchers() {
        // Space 2 has no watchers and yields no space-config record.
        host.addSpace(2, "EMPTY", "Nothing watched");
        resource.addBlogWatchingGroup("DOC", watcher(null, "devs"));
        resource.addBlogWatcher("DOC", watcher("bob", null));
        resource.addBlogWatcher("DOC", watcher("carol", null));

        // Both space ids map to cloud ids, but only bob's user key maps to a cloud user.
        MigrationGateway gateway = host.migrate(Map.of(
                "confluence:space", Map.of("1", "cloud-space-1", "2", "cloud-space-2"),
                "identity:user", Map.of("confluence.userkey/key-bob", "cloud-bob")));

        List<String> records = gateway.appData("space-config");
        assertEquals(1, records.size());
        // The single record is for DOC. It keeps the group name as is, and of the direct watchers
        // bob and carol only bob appears, as his cloud id; carol has no mapping and is left out.
        JsonObject record = JsonParser.parseString(records.get(0)).getAsJsonObject();
        assertEquals("DOC", record.get("spaceKey").getAsString());
        assertEquals("[\"devs\"]", record.get("groups").toString());
        assertEquals("[\"cloud-bob\"]", record.get("users").toString());
        assertEquals(33, record.get("percent").getAsInt());
        assertEquals(3, record.get("total").getAsInt());
        assertEquals(1, record.get("chunkSize").getAsInt());
        assertEquals(List.of("{\"total\": 3,\"chunkSize\":2}"), gateway.appData("finished"));

        // A mapping whose only space id has no space on the host makes the migration throw.
        assertThrows(RuntimeException.class, () -> host.migrate(Map.of("confluence:space", Map.of("3", "cloud-space-3"))));
    }

    @Test
    void licenceDetailsComeFromTheLicence() {
        LicenseConditionEvaluator onHost = host.bean(LicenseConditionEvaluator.class);
        assertFalse(onHost.evaluate(LicenseConditionType.LICENSED));
        // On the evaluator the plugin loaded, the details carry a fixed hostSen and no plugin key.
        LicenseDetailsModel unlicensed = onHost.getLicenseDetails();
        assertEquals("No host SEN", unlicensed.getHostSen());
        assertEquals(null, unlicensed.getPluginKey());

        PluginLicense licence = mock(PluginLicense.class);
        when(licence.isValid()).thenReturn(true);
        when(licence.getSupportEntitlementNumber()).thenReturn(Option.some("SEN-123"));
        PluginLicenseManager licenceManager = mock(PluginLicenseManager.class);
        when(licenceManager.getLicense()).thenReturn(Option.some(licence));
        // The host fills the evaluator's other two collaborators; the licence itself comes from
        // the mocked manager.
        LicenseConditionEvaluator licensed = new LicenseConditionEvaluatorImpl(licenceManager, host, host);
        assertTrue(licensed.evaluate(LicenseConditionType.LICENSED));
        LicenseDetailsModel details = licensed.getLicenseDetails();
        // The SEN comes from the licence, while the plugin key and version match the plugin the
        // host loaded.
        assertEquals("SEN-123", details.getSupportEntitlementNumber());
        assertEquals("com.valvofen.plugins.betterblogs", details.getPluginKey());
        assertEquals(host.getPlugin("com.valvofen.plugins.betterblogs").getPluginInformation().getVersion(), details.getPluginVersion());
        assertFalse(details.getPluginVersion().isEmpty());

        // The same evaluator turns false once the licence is invalid, so it reads the licence on
        // each evaluate instead of keeping its first answer.
        when(licence.isValid()).thenReturn(false);
        assertFalse(licensed.evaluate(LicenseConditionType.LICENSED));
    }

    @Test
    void usersAreLookedUpByKeyAndName() {
        UserAndGroupService users = host.bean(UserAndGroupService.class);
        // Unknown keys are skipped, and the users found keep the input order.
        assertEquals(List.of("bob", "carol"), names(users.getConfluenceUsers(new String[] {"key-bob", "key-nobody", "key-carol"})));
        // Unknown names are skipped too; the keys found are joined with a comma and no space.
        assertEquals("key-bob,key-carol", users.getUserKeys(List.of("bob", "nobody", "carol")));
    }
}
