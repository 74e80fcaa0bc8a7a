/*
 * Converts between user keys and usernames, resolving both through user lookups.
 */
package com.valvofen.plugins.betterblogs.service;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

public interface UserAndGroupService {
    List<ConfluenceUser> getConfluenceUsers(String[] userKeys);
    String getUserKeys(List<String> userNames);
}
