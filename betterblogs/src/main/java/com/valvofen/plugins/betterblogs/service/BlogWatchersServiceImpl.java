/*
 * Builds a per-space view of blog watchers and works out which group members should also get a
 * space's blog notifications. getBlogWatchers puts three things into one model: the individual
 * watchers, which are users holding Confluence blog notifications for the space; the names of the
 * watching groups; and the space's options. getUsersWatchingSpaceBlog expands each watching group
 * into its members. It drops anyone who already has a blog notification, anyone who opted out
 * (matched by user key rather than name) and anyone already taken from an earlier group.
 * setOptions writes only the opt-out flag through the options service.
 */
package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.BlogWatchersModel;
import com.valvofen.plugins.betterblogs.model.BlogWatchersOptionsModel;
import com.valvofen.plugins.betterblogs.model.BlogWatchingGroupModel;
import com.valvofen.plugins.betterblogs.model.BlogWatchingUserModel;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.Group;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class BlogWatchersServiceImpl implements BlogWatchersService {

    @ComponentImport
    private final NotificationManager notificationManager;

    @ComponentImport
    private final SpaceManager spaceManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    private final BlogWatcherOptOutService blogWatcherOptOutService;
    private final BlogWatchersSubscriptionService blogWatchersSubscriptionService;
    private final BlogWatcherOptionsService blogWatcherOptionsService;

    @Inject
    public BlogWatchersServiceImpl(NotificationManager notificationManager, SpaceManager spaceManager, UserAccessor userAccessor,
                                   BlogWatcherOptOutService blogWatcherOptOutService, BlogWatchersSubscriptionService blogWatchersSubscriptionService,
                                   BlogWatcherOptionsService blogWatcherOptionsService) {

        this.notificationManager = notificationManager;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
        this.blogWatcherOptOutService = blogWatcherOptOutService;
        this.blogWatchersSubscriptionService = blogWatchersSubscriptionService;
        this.blogWatcherOptionsService = blogWatcherOptionsService;
    }

    @Override
    public BlogWatchersModel getBlogWatchers(String spaceKey) {
        // The model starts with only the key; users, groups and options are filled in below before
        // it is returned.
        BlogWatchersModel blogWatchersModel = new BlogWatchersModel(spaceKey);
        List<BlogWatchingUserModel> watchers = Lists.newArrayList();
        List<BlogWatchingGroupModel> watchingGroups = Lists.newArrayList();

        // The space is null for an unknown key, which has no watching groups.
        Space space = spaceManager.getSpace(spaceKey);
        // BlogWatchersSubscriptionServiceImpl returns an empty set when the key matches no space,
        // so this loop then adds nothing.
        Set<ConfluenceUser> users = blogWatchersSubscriptionService.getBlogWatchersForSpace(spaceKey);

        for(ConfluenceUser user : users) {
            // The model stores each user with the download path of their profile picture.
            ProfilePictureInfo profilePicture = userAccessor.getUserProfilePicture(user);
            watchers.add(new BlogWatchingUserModel(user, profilePicture.getDownloadPath()));
        }

        /* Handle Groups here */
        Set<String> groups = space != null ? blogWatchersSubscriptionService.getGroupsWatchingSpaceBlog(space) : Collections.emptySet();
        // Each group name becomes its own model entry; the names come from a set, so a name
        // appears at most once.
        for (String group : groups) {
            watchingGroups.add(new BlogWatchingGroupModel(group));
        }

        blogWatchersModel.setUsers(watchers);
        blogWatchersModel.setGroups(watchingGroups);
        // The stored options for the key are wrapped in the model form the caller receives.
        blogWatchersModel.setSpaceOptions(new BlogWatchersOptionsModel(blogWatcherOptionsService.getOptions(spaceKey)));

        return blogWatchersModel;
    }


    /**
     * Example: groups A {alice, bob} and B {bob, carol}, where alice already has a blog
     * notification and carol opted out, give [bob]. Alice is skipped as already subscribed, bob is
     * added once, and carol is excluded. The space must be non-null because its key is read
     * directly.
     */
    @Override
    public List<ConfluenceUser> getUsersWatchingSpaceBlog(Space space) {
        List<ConfluenceUser> users = Lists.newArrayList();
        Set<String> groups = blogWatchersSubscriptionService.getGroupsWatchingSpaceBlog(space);
        // Receivers of these notifications already get blog mail for the space, so their names
        // seed the skip list.
        List<Notification> notifications = notificationManager.getNotificationsBySpaceAndType(space, ContentTypeEnum.BLOG);
        List<String> usersAlreadySubscribed = Lists.newArrayList();
        // Opt-outs are held as user key strings, which is why the check below compares
        // user.getKey() and not the name.
        Set<String> optOuts = blogWatcherOptOutService.getBlogWatcherOptOutsForSpace(space.getKey());


        /* Build a list of users who are already watching, so they are skipped below */
        for (Notification notification : notifications) {
            usersAlreadySubscribed.add(notification.getReceiver().getName());
        }

        /* Grab all the potential recipients based on the groups watching this space's blog. */
        for (String groupName : groups) {
            // Group names that no longer resolve to a group are passed over silently.
            Group group = userAccessor.getGroup(groupName);
            if (group != null) {
                List<String> userNames = userAccessor.getMemberNamesAsList(group);
                for (String userName : userNames) {
                    ConfluenceUser user = userAccessor.getUserByName(userName);
                    /* This user is in the group, isn't already watching and didn't opt out. */
                    if (user != null && !usersAlreadySubscribed.contains(user.getName()) && !optOuts.contains(user.getKey().getStringValue())) {
                        users.add(user);
                        // Recording the name here keeps a user who is in several watching groups
                        // from being added more than once.
                        usersAlreadySubscribed.add(user.getName());
                    }
                }
            }
        }
        // The order follows group iteration from a set and then member order, so callers should
        // not rely on it.
        return users;
    }

    @Override
    public void setOptions(String spaceKey, BlogWatchersOptionsModel options) {
        // Only the disable-opt-out flag is persisted here; any other values in the options model
        // are not written.
        blogWatcherOptionsService.setOptOutDisabled(spaceKey, options.isDisableOptOut());
    }
}
