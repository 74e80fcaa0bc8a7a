/*
 * Resolves users through UserAccessor in both directions, skipping any key or name that matches no
 * user instead of failing.
 */
package com.valvofen.plugins.betterblogs.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

@Named
public class UserAndGroupServiceImpl implements UserAndGroupService {

    private final UserAccessor userAccessor;

    @Inject
    public UserAndGroupServiceImpl(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public List<ConfluenceUser> getConfluenceUsers(String[] userKeys) {
        List<ConfluenceUser> confluenceUsers = Lists.newArrayList();
        // The array must be non-null. An empty array gives an empty list, and unknown keys are
        // dropped, so the result can be shorter than the input.
        for (String userKey : userKeys) {
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
            if (user != null) {
                confluenceUsers.add(user);
            }
        }
        return confluenceUsers;
    }

    @Override
    public String getUserKeys(List<String> userNames) {
        List<String> userKeys = Lists.newArrayList();
        for (String userName : userNames) {
            ConfluenceUser user = userAccessor.getUserByName(userName);
            if (user != null) {
                userKeys.add(user.getKey().getStringValue());
            }
        }

        // Example: names [alice, ghost, bob], where ghost matches no user, give "aliceKey,bobKey".
        // An empty or all-unknown list gives an empty string.
        return StringUtils.join(userKeys, ",");
    }
}
