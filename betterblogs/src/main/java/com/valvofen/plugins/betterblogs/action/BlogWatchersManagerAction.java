/*
 * Serves the space-admin page for blog watchers: doDefault renders the input view, and the page
 * then reads getBlogWatchers as JSON and getIsLicensed as a flag. Both getters use the services
 * injected through the setters, so the setters must run before either getter is called.
 */
package com.valvofen.plugins.betterblogs.action;

import com.valvofen.plugins.betterblogs.license.LicenseConditionEvaluator;
import com.valvofen.plugins.betterblogs.license.LicenseConditionType;
import com.valvofen.plugins.betterblogs.model.BlogWatchersModel;
import com.valvofen.plugins.betterblogs.service.BlogWatchersService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.google.gson.Gson;

@ReadOnlyAccessBlocked
public class BlogWatchersManagerAction extends SpaceAdminAction {
    private BlogWatchersService blogWatchersService;
    private LicenseConditionEvaluator licenseConditionEvaluator;

    public String doDefault() {
        return INPUT;
    }

    /**
     * Loads the watchers of the action's current space and attaches the license details, so one
     * Gson-serialized payload carries both.
     */
    public String getBlogWatchers() {
        BlogWatchersModel watchers =
                blogWatchersService.getBlogWatchers(
                        getSpaceKey()
                );

        com.valvofen.plugins.betterblogs.model.LicenseDetailsModel licenseModel = licenseConditionEvaluator.getLicenseDetails();
        watchers.setLicenseDetailsModel(licenseModel);
        Gson gson = new Gson();
        return gson.toJson(watchers);
    }

    /**
     * True only when the evaluator finds a plugin license that is present and valid.
     */
    public boolean getIsLicensed() {
        return licenseConditionEvaluator.evaluate(LicenseConditionType.LICENSED);
    }

    public void setBlogWatchersService(BlogWatchersService blogWatchersService) {
        this.blogWatchersService = blogWatchersService;
    }

    public void setLicenseConditionEvaluator(LicenseConditionEvaluator licenseConditionEvaluator) {
        this.licenseConditionEvaluator = licenseConditionEvaluator;
    }
}
