/*
 * Mutable holder naming a user, a group or both for a watcher request; both start null and nothing
 * here requires either.
 */
package com.valvofen.plugins.betterblogs.rest;

public class BlogWatchersRequest {
    private String username;
    private String groupName;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
