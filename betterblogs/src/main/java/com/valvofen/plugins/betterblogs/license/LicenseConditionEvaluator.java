/*
 * Contract for checking plugin license conditions and reporting license details for display.
 */
package com.valvofen.plugins.betterblogs.license;

import com.valvofen.plugins.betterblogs.model.LicenseDetailsModel;

public interface LicenseConditionEvaluator {
    boolean evaluate(LicenseConditionType type);

    LicenseDetailsModel getLicenseDetails();
}
