/*
 * Lists the license conditions the evaluator can check; only LICENSED exists.
 */
package com.valvofen.plugins.betterblogs.license;

public enum LicenseConditionType {
    LICENSED,
}
