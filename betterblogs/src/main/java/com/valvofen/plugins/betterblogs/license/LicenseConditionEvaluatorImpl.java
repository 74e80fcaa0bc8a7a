/*
 * Answers license questions through the Universal Plugin Manager. evaluate checks a condition
 * against the current plugin license. getLicenseDetails gathers the host and plugin support
 * entitlement numbers and the plugin version into a model. Both read the license from
 * PluginLicenseManager on each call, so nothing is cached between calls.
 */
package com.valvofen.plugins.betterblogs.license;

import com.valvofen.plugins.betterblogs.model.LicenseDetailsModel;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class LicenseConditionEvaluatorImpl implements LicenseConditionEvaluator {

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private final HostLicenseInformation hostLicenseInformation;
    @ComponentImport
    private final PluginAccessor pluginAccessor;

    @Inject
    public LicenseConditionEvaluatorImpl(PluginLicenseManager pluginLicenseManager,
                                         HostLicenseInformation hostLicenseInformation,
                                         PluginAccessor pluginAccessor
    ) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.hostLicenseInformation = hostLicenseInformation;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean evaluate(LicenseConditionType type) {
        // LICENSED is true only when a license is present and reports itself valid; any other type
        // falls through to false.
        switch (type) {
            case LICENSED:
                Option<PluginLicense> licence = pluginLicenseManager.getLicense();
                return licence.isDefined() && licence.get().isValid();
            default:
                return false;
        }
    }

    @Override
    public LicenseDetailsModel getLicenseDetails() {
        LicenseDetailsModel licenseDetails = new LicenseDetailsModel();

        // Falls back to a fixed placeholder text when the host has no SEN, so the field is always
        // filled.
        String hostSen = hostLicenseInformation.hostSen().getOrElse("No host SEN");
        licenseDetails.setHostSen(hostSen);

        // The plugin SEN, key and version are set only when a license exists; without one, those
        // fields stay at the model's defaults.
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            String pluginSen = pluginLicense.getSupportEntitlementNumber().getOrElse("No Plugin SEN");
            licenseDetails.setSupportEntitlementNumber(pluginSen);
            licenseDetails.setPluginKey("com.valvofen.plugins.betterblogs");

            // Uses the same plugin key that was set on the model to look up the installed plugin's
            // version.
            String pluginVersion = pluginAccessor.getPlugin("com.valvofen.plugins.betterblogs").getPluginInformation().getVersion();
            licenseDetails.setPluginVersion(pluginVersion);
        }
        return licenseDetails;
    }
}
