/*
 * Keeps blog watching in two stores. Individual watchers are Confluence blog-type space
 * notifications handled through NotificationManager. Watching groups are Active Objects
 * BlogWatchingGroup rows keyed by space key and group name. Each write first resolves its inputs.
 * It does nothing when the user or space is unknown, when the group row already exists on add, or
 * when it is absent on remove. Group add and remove both rely on getBlogWatchingGroupForSpace,
 * which treats a pair as stored only when exactly one row matches.
 */
package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.BlogWatchingGroup;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class BlogWatchersSubscriptionServiceImpl implements BlogWatchersSubscriptionService{

    @ComponentImport
    private final SpaceManager spaceManager;

    @ComponentImport
    private final NotificationManager notificationManager;

    @ComponentImport
    private final ActiveObjects ao;

    @ComponentImport
    private final UserAccessor userAccessor;

    @Inject
    public BlogWatchersSubscriptionServiceImpl(SpaceManager spaceManager, NotificationManager notificationManager, ActiveObjects ao, UserAccessor userAccessor) {
        this.spaceManager = spaceManager;
        this.notificationManager = notificationManager;
        this.ao = ao;
        this.userAccessor = userAccessor;
    }

    @Override
    public Set<ConfluenceUser> getBlogWatchersForSpace(String spaceKey) {
        // A set, so a receiver with several blog notifications for the space is listed once; an
        // unknown key gives an empty set.
        Set<ConfluenceUser> watchers = Sets.newHashSet();
        Space space = spaceManager.getSpace(spaceKey);
        if (space != null) {
            List<Notification> notifications = notificationManager.getNotificationsBySpaceAndType(space, ContentTypeEnum.BLOG);
            for (Notification notification : notifications) {
                watchers.add(notification.getReceiver());
            }
        }
        return watchers;
    }

    @Override
    public Set<String> getGroupsWatchingSpaceBlog(Space space) {
        Set<String> groupNames = Sets.newHashSet();
        // Every row for the space is read; space.getKey() is called directly, so a null space is
        // not accepted.
        BlogWatchingGroup[] watchingGroups = ao.find(BlogWatchingGroup.class, Query.select().where("SPACE_KEY = ?", space.getKey()));
        if (watchingGroups != null && watchingGroups.length > 0) {
            for (BlogWatchingGroup blogWatchingGroup : watchingGroups) {
                String groupString = blogWatchingGroup.getGroupName();
                // Each stored name is split on commas and all rows are merged into one set. For
                // example, rows "dev,qa" and "qa" give {dev, qa}.
                String[] groups = groupString.split(",");
                Collections.addAll(groupNames, groups);
            }
        }

        return groupNames;
    }

    @Override
    public Optional<BlogWatchingGroup> getBlogWatchingGroupForSpace(String spaceKey, String groupName) {
        Optional<BlogWatchingGroup> blogWatchingGroupOptional = Optional.empty();
        BlogWatchingGroup[] watchingGroups = ao.find(BlogWatchingGroup.class, Query.select().where("SPACE_KEY = ? AND GROUP_NAME = ?", spaceKey, groupName));
        // Zero matches, or more than one, give an empty Optional; only a single row is returned.
        if (watchingGroups != null && watchingGroups.length == 1) {
            blogWatchingGroupOptional = Optional.of(watchingGroups[0]);
        }
        return blogWatchingGroupOptional;
    }

    @Override
    public void addBlogWatcherForSpace(String spaceKey, String username) {
        ConfluenceUser userToAdd = userAccessor.getUserByName(username);
        Space space = spaceManager.getSpace(spaceKey);
        // An unknown username or space key is ignored without any error.
        if (userToAdd != null && space != null) {
            notificationManager.addSpaceNotification(userToAdd, space, ContentTypeEnum.BLOG);
        }
    }

    @Override
    public void removeBlogWatcherForSpace(String spaceKey, String username) {
        ConfluenceUser userToRemove = userAccessor.getUserByName(username);
        Space space = spaceManager.getSpace(spaceKey);
        if (userToRemove != null && space != null) {
            Notification spaceBlogNotification = notificationManager.getNotificationByUserAndSpaceAndType(userToRemove, space, ContentTypeEnum.BLOG);
            // The lookup gives null when the user has no blog notification for the space, and then
            // nothing is removed.
            if (spaceBlogNotification != null) {
                notificationManager.removeNotification(spaceBlogNotification);
            }
        }
    }

    @Override
    public void addBlogWatchingGroupForSpace(String spaceKey, String groupName) {
        Optional<BlogWatchingGroup> blogWatchingGroupOptional = this.getBlogWatchingGroupForSpace(spaceKey, groupName);
        // Looking up first means repeating an add for the same space and group creates no second
        // row.
        if (!blogWatchingGroupOptional.isPresent()) {
            BlogWatchingGroup blogWatchingGroup = ao.create(BlogWatchingGroup.class);
            blogWatchingGroup.setSpaceKey(spaceKey);
            blogWatchingGroup.setGroupName(groupName);
            // The setters above only change the entity in memory; save() is what writes the key
            // and name to the table.
            blogWatchingGroup.save();
        }
    }

    @Override
    public void removeBlogWatchingGroupForSpace(String spaceKey, String groupName) {
        Optional<BlogWatchingGroup> blogWatchingGroupOptional = this.getBlogWatchingGroupForSpace(spaceKey, groupName);
        // Removing a pair that is not stored does nothing.
        if (blogWatchingGroupOptional.isPresent()) {
            BlogWatchingGroup blogWatchingGroup = blogWatchingGroupOptional.get();
            ao.delete(blogWatchingGroup);
        }
    }
}
