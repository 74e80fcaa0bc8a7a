package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.BlogWatchersModel;
import com.valvofen.plugins.betterblogs.model.BlogWatchersOptionsModel;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

/**
 * Each method runs in an Active Objects transaction. getBlogWatchers bundles the groups, users,
 * license details and options for one space into a single BlogWatchersModel.
 */
@Transactional
public interface BlogWatchersService {


    /**
     * Returns a model object of blog watching users and groups allowed to be watchers
     * @param spaceKey
     * @return
     */
    BlogWatchersModel getBlogWatchers(String spaceKey);

    /**
     * Finds all relevant users who are watching a space
     * @param space
     * @return
     */
    List<ConfluenceUser> getUsersWatchingSpaceBlog(Space space);

    /**
     * Set options for a space
     * @param spaceKey
     * @param options
     */
    void setOptions(String spaceKey, BlogWatchersOptionsModel options);

}
