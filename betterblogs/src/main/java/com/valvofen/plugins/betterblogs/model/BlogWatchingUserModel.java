/*
 * Captures a user's name and a profile picture path at construction; only the name can be read
 * back.
 */
package com.valvofen.plugins.betterblogs.model;

import com.atlassian.confluence.user.ConfluenceUser;

public class BlogWatchingUserModel {
    private String username;
    private String profilePicture;

    public BlogWatchingUserModel(ConfluenceUser user, String profilePicture) {
        this.username = user.getName();
        this.profilePicture = profilePicture;
    }

    public String getUsername() {
        return username;
    }
}
