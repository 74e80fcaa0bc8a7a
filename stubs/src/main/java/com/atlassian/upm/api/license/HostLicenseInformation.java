// Stand-in for the host's licensing (UPM) API: the host's own licence.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.util.Option;

public interface HostLicenseInformation {
    Option<String> hostSen();
}
