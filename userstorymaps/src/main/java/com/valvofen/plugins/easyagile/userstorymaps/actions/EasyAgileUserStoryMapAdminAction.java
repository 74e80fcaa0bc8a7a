/*
 * Jira web action with one GET-only command, doShowMapAdmin, which reads no input and returns
 * "success" so Jira renders the view mapped to that result.
 */
package com.valvofen.plugins.easyagile.userstorymaps.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

public class EasyAgileUserStoryMapAdminAction extends JiraWebActionSupport
{
    @SupportedMethods( { RequestMethod.GET })
    public String doShowMapAdmin()
    {
        return "success";
    }
}
