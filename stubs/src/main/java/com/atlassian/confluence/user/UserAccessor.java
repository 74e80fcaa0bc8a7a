// Stand-in for the host's Confluence API: users, groups, profile pictures and preferences.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getUserByKey(UserKey key);

    ProfilePictureInfo getUserProfilePicture(User user);

    Group getGroup(String name);

    List<String> getMemberNamesAsList(Group group);

    boolean hasMembership(String groupName, String userName);

    PropertySet getPropertySet(User user);
}
