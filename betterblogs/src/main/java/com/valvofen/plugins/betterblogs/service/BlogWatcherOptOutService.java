package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.BlogWatcherOptOut;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Optional;
import java.util.Set;

@Transactional
public interface BlogWatcherOptOutService {
    /**
     * Returns a blog watcher opt out (if any exists)
     * @param spaceKey
     * @param userKey
     * @return
     */
    public Optional<BlogWatcherOptOut> getBlogWatcherOptOut(String spaceKey, String userKey);

    /**
     * Whether or not a blog watcher user is opted out.
     * @param spaceKey
     * @param userKey
     * @return
     */
    public boolean userIsOptedOut(String spaceKey, String userKey);

    /**
     * Add an opt-out for the blog watchers
     * @param spaceKey
     * @param userKey
     */
    void addBlogWatcherOptOut(String spaceKey, String userKey);

    /**
     * Removes an opt-out blog watcher
     * @param spaceKey
     * @param userKey
     */
    void removeBlogWatcherOptOut(String spaceKey, String userKey);

    /**
     * Get all user keys that are opted out of watching a space
     * @param spaceKey
     * @return
     */
    Set<String> getBlogWatcherOptOutsForSpace(String spaceKey);

    /**
     * Returns the user's subscription type
     * @param spaceKey
     * @return
     */
    SubscriptionType getSubscriptionType(String spaceKey);
}
