// Stand-in for the host's plugin framework API: a module's configuration could not be read.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
