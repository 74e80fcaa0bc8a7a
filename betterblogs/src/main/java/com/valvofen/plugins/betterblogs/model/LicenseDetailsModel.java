/*
 * Mutable holder for license and plugin identity strings: a support entitlement number, the plugin
 * key and version, and hostSen. BlogWatchersModel carries one of these.
 */
package com.valvofen.plugins.betterblogs.model;

public class LicenseDetailsModel {
    /**
     * The fields have no access modifier, so classes in the model package can set them without the
     * setters. Every field starts null.
     */
    String supportEntitlementNumber;
    String pluginKey;
    String pluginVersion;
    String hostSen;

    public LicenseDetailsModel() {
    }

    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public void setSupportEntitlementNumber(String supportEntitlementNumber) {
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public String getHostSen() {
        return hostSen;
    }

    public void setHostSen(String hostSen) {
        this.hostSen = hostSen;
    }
}
