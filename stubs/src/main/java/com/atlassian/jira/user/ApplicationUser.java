// Stand-in for the host's Jira API: a user.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();
}
