/*
 * Plain pair of a user key and a space key that mirrors a BlogWatcherOptOut row without any
 * persistence; both fields are null until set.
 */
package com.valvofen.plugins.betterblogs.model;

public class BlogWatchersOptOutModel {
    private String userKey;
    private String spaceKey;

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
}
