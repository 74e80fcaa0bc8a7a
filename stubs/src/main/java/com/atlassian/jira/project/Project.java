// Stand-in for the host's Jira API: a project.
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

public interface Project {
    ProjectTypeKey getProjectTypeKey();
}
