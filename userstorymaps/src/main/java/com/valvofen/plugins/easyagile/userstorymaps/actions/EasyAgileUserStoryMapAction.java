package com.valvofen.plugins.easyagile.userstorymaps.actions;

import com.valvofen.plugins.easyagile.userstorymaps.api.EasyAgileService;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.gson.Gson;

public class EasyAgileUserStoryMapAction extends JiraWebActionSupport
{
    private final EasyAgileService easyAgileService;

    public EasyAgileUserStoryMapAction(EasyAgileService easyAgileService)
    {
        this.easyAgileService = easyAgileService;
    }

    /**
     * Only GET is accepted; the action just returns "success", so all rendering is left to
     * whatever view that result maps to.
     */
    @SupportedMethods({ RequestMethod.GET })
    public String doShowMap()
    {
        return "success";
    }

    /**
     * The story map page's data as one JSON string, so the page can read it from a single value.
     */
    public String getEasyAgileStoryMapsData()
    {
        return new Gson().toJson(easyAgileService.getEasyAgileStoryMapsData());
    }
}
