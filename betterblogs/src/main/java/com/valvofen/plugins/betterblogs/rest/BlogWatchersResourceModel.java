/*
 * Mutable holder pairing a space key with lists of group and user strings. The setters store the
 * lists passed in, not copies, so later changes to those lists show through the getters, and all
 * three fields stay null until set.
 */
package com.valvofen.plugins.betterblogs.rest;

import java.util.List;

public class BlogWatchersResourceModel {
    private String spaceKey;
    private List<String> groups;
    private List<String> users;

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }
}
