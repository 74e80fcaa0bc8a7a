// Stand-in for the host's Jira API: the HTTP methods an action method accepts.
package com.atlassian.jira.security.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedMethods {
    RequestMethod[] value();
}
