// Stand-in for the host's Jira API: finds projects.
package com.atlassian.jira.project;

public interface ProjectManager {
    Project getProjectByCurrentKey(String key);
}
