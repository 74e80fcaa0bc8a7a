/*
 * Stores per-space opt-out rows in Active Objects and works out how the authenticated user relates
 * to a space's blog. That relation is checked in order: direct watchers from the subscription
 * service, then opt-out rows, then membership of watching groups. Adding or removing an opt-out
 * also changes the current user's direct watch. Opt-out lists come back empty when the space
 * options disable opt-outs.
 */
package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.BlogWatcherOptOut;
import com.valvofen.plugins.betterblogs.model.SpaceOptions;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class BlogWatcherOptOutServiceImpl implements BlogWatcherOptOutService {
    @ComponentImport
    private final ActiveObjects ao;

    @ComponentImport
    private final SpaceManager spaceManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    private final BlogWatchersSubscriptionService blogWatchersSubscriptionService;
    private final BlogWatcherOptionsService blogWatcherOptionsService;

    @Inject
    public BlogWatcherOptOutServiceImpl(
            ActiveObjects ao,
            SpaceManager spaceManager,
            UserAccessor userAccessor,
            BlogWatchersSubscriptionService blogWatchersSubscriptionService,
            BlogWatcherOptionsService blogWatcherOptionsService
    ) {
        this.ao = ao;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
        this.blogWatchersSubscriptionService = blogWatchersSubscriptionService;
        this.blogWatcherOptionsService = blogWatcherOptionsService;
    }

    @Override
    public Optional<BlogWatcherOptOut> getBlogWatcherOptOut(String spaceKey, String userKey) {
        Optional<BlogWatcherOptOut> optOutOptional = Optional.empty();
        // The column names SPACE_KEY and USER_KEY follow Active Objects' mapping of getSpaceKey
        // and getUserKey.
        BlogWatcherOptOut[] blogWatcherOptOuts = ao.find(
                BlogWatcherOptOut.class,
                Query
                        .select()
                        .where("SPACE_KEY = ? AND USER_KEY = ?", spaceKey, userKey)
        );
        // Only an exact single match yields a value. No rows, or several matching rows, both give
        // an empty Optional.
        if(blogWatcherOptOuts != null && blogWatcherOptOuts.length == 1) {
            optOutOptional = Optional.of(blogWatcherOptOuts[0]);
        }
        return  optOutOptional;

    }

    @Override
    public boolean userIsOptedOut(String spaceKey, String userKey) {
        Optional<BlogWatcherOptOut> optOutOptional = getBlogWatcherOptOut(spaceKey, userKey);
        return optOutOptional.isPresent();
    }

    @Override
    public Set<String> getBlogWatcherOptOutsForSpace(String spaceKey) {
        // The options service creates a default row when none exists, so the first call for a
        // space also writes to the database.
        SpaceOptions options = blogWatcherOptionsService.getOptions(spaceKey);
        Set<String> optOutUserKeys = Sets.newHashSet();
        // When opt-outs are disabled, an empty set is returned and the stored rows are not read.
        if(options.isOptOutDisabled()) {
            return optOutUserKeys;
        }
        BlogWatcherOptOut[] blogWatcherOptOuts = ao.find(BlogWatcherOptOut.class, Query.select()
                .where("SPACE_KEY = ?", spaceKey)
        );
        // The HashSet collapses duplicate user keys from repeated rows into one entry.
        if(blogWatcherOptOuts != null && blogWatcherOptOuts.length > 0) {
            for(BlogWatcherOptOut optOut: blogWatcherOptOuts) {
                optOutUserKeys.add(optOut.getUserKey());
            }
        }
        return optOutUserKeys;
    }

    @Override
    public void addBlogWatcherOptOut(String spaceKey, String userKey) {
        // The watcher removed is the authenticated user, found by username. The opt-out row is
        // written for the userKey argument.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // remove user as user watcher
        blogWatchersSubscriptionService.removeBlogWatcherForSpace(spaceKey, currentUser.getName());
        // add user as an opt out
        Optional<BlogWatcherOptOut> optOutOptional = getBlogWatcherOptOut(spaceKey, userKey);
        // Checking first keeps this path from writing a second row for the same space and user.
        if(!optOutOptional.isPresent()) {
            BlogWatcherOptOut blogWatcherOptOut = ao.create(BlogWatcherOptOut.class);
            blogWatcherOptOut.setSpaceKey(spaceKey);
            blogWatcherOptOut.setUserKey(userKey);
            blogWatcherOptOut.save();
        }
    }

    @Override
    public void removeBlogWatcherOptOut(String spaceKey, String userKey) {
        // The branch follows the authenticated user's subscription, not the userKey argument.
        // GROUP_MEMBER or OPTED_OUT deletes the userKey row, NONE makes the current user a direct
        // watcher, and WATCHER changes nothing.
        SubscriptionType subscriptionType = getSubscriptionType(spaceKey);
        if(subscriptionType.equals(SubscriptionType.GROUP_MEMBER) || subscriptionType.equals(SubscriptionType.OPTED_OUT)) {
            // remove user as opt out
            Optional<BlogWatcherOptOut> optOutOptional = getBlogWatcherOptOut(spaceKey, userKey);
            if(optOutOptional.isPresent()) {
                BlogWatcherOptOut blogWatcherOptOut = optOutOptional.get();
                ao.delete(blogWatcherOptOut);
            }
        } else if (subscriptionType.equals(SubscriptionType.NONE)) {
            // add user as blog watcher
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            blogWatchersSubscriptionService.addBlogWatcherForSpace(spaceKey, currentUser.getName());
        }
    }

    @Override
    public SubscriptionType getSubscriptionType(String spaceKey) {
        // Order decides ties. A direct watcher is WATCHER even if also opted out. A user both
        // opted out and in a watching group gets OPTED_OUT, because the opt-out check runs before
        // the group check.
        Set<ConfluenceUser> watchers = blogWatchersSubscriptionService.getBlogWatchersForSpace(spaceKey);
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        for(ConfluenceUser user: watchers) {
            // Users are compared by their key strings rather than by object identity.
            if(user.getKey().getStringValue().equals(currentUser.getKey().getStringValue())) {
                return SubscriptionType.WATCHER;
            }
        }


        Space space = spaceManager.getSpace(spaceKey);
        // If no space has this key, the opt-out and group checks are skipped, so the result is
        // NONE unless the user was already found as a direct watcher.
        if(space != null) {
            if(this.userIsOptedOut(spaceKey, currentUser.getKey().getStringValue())) {
                return SubscriptionType.OPTED_OUT;
            }

            Set<String> groups = blogWatchersSubscriptionService.getGroupsWatchingSpaceBlog(space);
            for(String groupName: groups) {
                // Membership is checked by username, and the first matching group ends the search.
                if(userAccessor.hasMembership(groupName, currentUser.getName())) {
                    return SubscriptionType.GROUP_MEMBER;
                }
            }
        }

        return SubscriptionType.NONE;

    }

}
