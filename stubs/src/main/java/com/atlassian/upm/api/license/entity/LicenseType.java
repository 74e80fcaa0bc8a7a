// Stand-in for the host's licensing (UPM) API: the kind of a licence.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    COMMERCIAL
}
