// Stand-in for the host's Jira API: the key of a project's type, such as software or business.
package com.atlassian.jira.project.type;

public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "ProjectTypeKey{key='" + key + "'}";
    }
}
