// Stand-in for the host's plugin framework API: finds an installed plugin by key.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
