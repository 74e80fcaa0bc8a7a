/*
 * Transfer object for a space's opt-out switch, built either from a stored SpaceOptions row or
 * from a JSON request body.
 */
package com.valvofen.plugins.betterblogs.model;

public class BlogWatchersOptionsModel {
    private boolean disableOptOut;

    public BlogWatchersOptionsModel(SpaceOptions options) {
        if(options != null) {
            disableOptOut = options.isOptOutDisabled();
        } else {
            // by default, opt out is enabled.
            disableOptOut = false;
        }

    }
    /**
     * The no-argument form leaves disableOptOut false, which matches the stored default of
     * opt-outs enabled.
     */
    public BlogWatchersOptionsModel() {
    }

    public boolean isDisableOptOut() {
        return disableOptOut;
    }

    public void setDisableOptOut(boolean disableOptOut) {
        this.disableOptOut = disableOptOut;
    }
}
