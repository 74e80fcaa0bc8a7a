/*
 * Names license conditions as constants; LICENSED is its only value.
 */
package com.valvofen.plugins.easyagile.userstorymaps.license;

public enum LicenseConditionType {
    LICENSED
}
