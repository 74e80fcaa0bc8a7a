package com.valvofen.plugins.easyagile.userstorymaps.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

public class EasyAgileUserStoryMapAction extends JiraWebActionSupport
{

    /**
     * Only GET is accepted; the action just returns "success", so all rendering is left to
     * whatever view that result maps to.
     */
    @SupportedMethods({ RequestMethod.GET })
    public String doShowMap()
    {
        return "success";
    }
}
