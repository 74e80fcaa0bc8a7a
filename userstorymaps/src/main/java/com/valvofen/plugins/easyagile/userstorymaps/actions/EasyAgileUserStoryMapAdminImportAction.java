/*
 * Jira web action with one GET-only command that returns "success" and nothing else, under the
 * same command name as the admin action.
 */
package com.valvofen.plugins.easyagile.userstorymaps.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

public class EasyAgileUserStoryMapAdminImportAction extends JiraWebActionSupport
{

    @SupportedMethods({ RequestMethod.GET })
    public String doShowMapAdmin()
    {
        return "success";
    }

}
