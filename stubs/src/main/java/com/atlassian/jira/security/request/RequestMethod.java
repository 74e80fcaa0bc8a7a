// Stand-in for the host's Jira API: an HTTP method an action accepts.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET
}
