// Stand-in for the host's Jira API: the base of Jira's web actions.
package com.atlassian.jira.web.action;

public class JiraWebActionSupport {
}
