/*
 * Mutable holder for one app license's details: support and host entitlement numbers, app key and
 * version, license type, and active, evaluation and data-center flags. Values go in through
 * setters and come out through getters, with no checks. The evaluation and data-center flags are
 * stored as Boolean wrappers but read and written as primitive booleans. Each flag must be set
 * before it is read: it starts as null, and unboxing null throws NullPointerException.
 */
package com.valvofen.plugins.easyagile.userstorymaps.license;

import com.atlassian.upm.api.license.entity.LicenseType;

public class LicenseDetailsModel {
    
    private String supportEntitlementNumber;

    private String pluginKey;

    private String pluginVersion;

    private String hostSen;
    
    /**
     * Starts null. isEvaluation throws until setEvaluation has been called.
     */
    private Boolean evaluation;
    
    /**
     * Starts null like evaluation, so call setIsDataCenter before getIsDataCenter.
     */
    private Boolean isDataCenter;


    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public void setSupportEntitlementNumber(String supportEntitlementNumber) {
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    private LicenseType type;
    
    /**
     * Primitive field, so it reads false until setActive is called.
     */
    private boolean active;
    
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
    
    public LicenseType getType() {
        return type;
    }
    
    public void setType(LicenseType type) {
        this.type = type;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEvaluation() {
        return evaluation;
    }
    
    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }
    
    public void setIsDataCenter(boolean isDataCenter) {
        this.isDataCenter = isDataCenter;
    }
    
    public boolean getIsDataCenter() {
        return this.isDataCenter;
    }
}
