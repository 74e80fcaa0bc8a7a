// Stand-in for the host's Confluence API: the base of a space-admin action, for the space in the "key" request
// parameter.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import org.apache.struts2.ServletActionContext;

public class SpaceAdminAction extends ConfluenceActionSupport {
    public String getSpaceKey() {
        return ServletActionContext.getRequest().getParameter("key");
    }
}
