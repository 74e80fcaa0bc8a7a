// Stand-in for the host's plugin framework API: an installed plugin.
package com.atlassian.plugin;

public interface Plugin {
    PluginInformation getPluginInformation();
}
