/*
 * Holder that gathers, for one space, the blog-watching groups and users, the license details and
 * the space's opt-out options.
 */
package com.valvofen.plugins.betterblogs.model;

import java.util.List;

public class BlogWatchersModel {
    private String spaceKey;
    private List<BlogWatchingGroupModel> groups;
    private List<BlogWatchingUserModel> users;
    private LicenseDetailsModel licenseDetailsModel;
    /**
     * The space's opt-out setting is kept as a BlogWatchersOptionsModel, so it carries only the
     * disableOptOut flag and not the stored entity.
     */
    private BlogWatchersOptionsModel spaceOptions;

    /**
     * Only the space key is set here. Groups, users, license details and options stay null until
     * their setters run, so readers should expect null lists.
     */
    public BlogWatchersModel(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public List<BlogWatchingGroupModel> getGroups() {
        return groups;
    }

    public void setGroups(List<BlogWatchingGroupModel> groups) {
        this.groups = groups;
    }

    public List<BlogWatchingUserModel> getUsers() {
        return users;
    }

    public void setUsers(List<BlogWatchingUserModel> users) {
        this.users = users;
    }

    public LicenseDetailsModel getLicenseDetailsModel() {
        return licenseDetailsModel;
    }

    public void setLicenseDetailsModel(LicenseDetailsModel licenseDetailsModel) {
        this.licenseDetailsModel = licenseDetailsModel;
    }

    public BlogWatchersOptionsModel getSpaceOptions() {
        return spaceOptions;
    }

    public void setSpaceOptions(BlogWatchersOptionsModel spaceOptions) {
        this.spaceOptions = spaceOptions;
    }
}
