/*
 * Holds project, board, license, user, Jira version, environment and analytics values as a plain
 * mutable bean. Callers fill it through the setters and read it back through the getters. Nothing
 * is computed, validated or copied, so each getter returns exactly what was last set, including
 * null.
 */
package com.valvofen.plugins.easyagile.userstorymaps;

import com.valvofen.plugins.easyagile.userstorymaps.license.LicenseDetailsModel;

/**
 * No constructor is declared, so the implicit no-argument one leaves every reference field null,
 * the int at 0 and the boolean false until a setter runs.
 */
public class EasyAgileStoryMapsDataModel
{

    private String projectKey;
    private String rapidViewId;
    /**
     * The getter hands back the same LicenseDetailsModel instance that was set, so changes made
     * through it are seen by every holder of this model.
     */
    private LicenseDetailsModel licenseDetailsModel;
    private String userEmail;
    private String userKey;
    private String userName;
    private String jiraSoftwareVersion;
    private String environment;
    private String pluginVersion;
    private String fullName;
    /**
     * Stored as given with no range check, and stays 0 if never set.
     */
    private int wrmHeaderLines;
    private String analyticsEndpoint;
    /**
     * Read through getAnalyticsEnabled rather than an is-prefixed getter, so tools that look only
     * for the JavaBeans isX form of a boolean property will not find it.
     */
    private boolean analyticsEnabled;

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getRapidViewId() {
        return rapidViewId;
    }

    public void setRapidViewId(String rapidViewId) {
        this.rapidViewId = rapidViewId;
    }

    public LicenseDetailsModel getLicenseDetailsModel() {
        return licenseDetailsModel;
    }

    public void setLicenseDetailsModel(LicenseDetailsModel licenseDetailsModel) {
        this.licenseDetailsModel = licenseDetailsModel;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getJiraSoftwareVersion() {
        return jiraSoftwareVersion;
    }

    public void setJiraSoftwareVersion(String jiraSoftwareVersion) {
        this.jiraSoftwareVersion = jiraSoftwareVersion;
    }

    public String getEnvironment() { return environment; }

    public void setEnvironment(String environment) { this.environment = environment; }

    public String getPluginVersion() { return pluginVersion; }

    public void setPluginVersion(String pluginVersion) { this.pluginVersion = pluginVersion; }

    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getFullName() { return fullName; }

    public int getWrmHeaderLines() {
        return wrmHeaderLines;
    }

    public void setWrmHeaderLines(int wrmHeaderLines) {
        this.wrmHeaderLines = wrmHeaderLines;
    }

    public String getAnalyticsEndpoint() {
        return analyticsEndpoint;
    }

    public void setAnalyticsEndpoint(String analyticsEndpoint) {
        this.analyticsEndpoint = analyticsEndpoint;
    }

    public boolean getAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) { this.analyticsEnabled = analyticsEnabled; }
}
