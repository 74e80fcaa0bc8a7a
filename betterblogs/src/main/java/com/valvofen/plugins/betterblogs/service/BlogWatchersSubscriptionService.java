/*
 * Defines how to read and change who watches a space's blog, covering individual users by username
 * and groups by name, each scoped by space key. The Active Objects @Transactional annotation on
 * the interface runs each of these calls in a transaction.
 */
package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.BlogWatchingGroup;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Optional;
import java.util.Set;

@Transactional
public interface BlogWatchersSubscriptionService {
    Set<ConfluenceUser> getBlogWatchersForSpace(String spaceKey);
    Set<String> getGroupsWatchingSpaceBlog(Space space);
    Optional<BlogWatchingGroup> getBlogWatchingGroupForSpace(String spaceKey, String groupName);
    void addBlogWatcherForSpace(String spaceKey, String username);
    void removeBlogWatcherForSpace(String spaceKey, String username);
    void addBlogWatchingGroupForSpace(String spaceKey, String groupName);
    void removeBlogWatchingGroupForSpace(String spaceKey, String groupName);
}
