// Stand-in for the host's licensing (UPM) API: a plugin licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    Option<String> getSupportEntitlementNumber();

    LicenseType getLicenseType();

    boolean isEvaluation();

    boolean isDataCenter();
}
