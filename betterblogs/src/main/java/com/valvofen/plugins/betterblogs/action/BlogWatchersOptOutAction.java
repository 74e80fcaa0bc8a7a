/*
 * Handles the blog-watcher opt-out page for the space named by the request's key parameter. post
 * picks the view from whether the space exists and from the user's current subscription state.
 * getOptOutData and getSpaceName supply the page's JSON and title from the same parameter. Each
 * call looks the space up again through the injected SpaceManager.
 */
package com.valvofen.plugins.betterblogs.action;

import com.valvofen.plugins.betterblogs.model.BlogWatchersOptOutModel;
import com.valvofen.plugins.betterblogs.service.BlogWatcherOptOutService;
import com.valvofen.plugins.betterblogs.service.SubscriptionType;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

@ReadOnlyAccessBlocked
public class BlogWatchersOptOutAction extends ConfluenceActionSupport {
    private BlogWatcherOptOutService blogWatcherOptOutService;
    private SpaceManager spaceManager;

    /**
     * Returns ERROR when no space matches the key, "none" when the subscription type is anything
     * other than NONE or OPTED_OUT, and "success" otherwise.
     */
    public String post() {
        HttpServletRequest request = ServletActionContext.getRequest();
        String spaceKey = request.getParameter("key");
        Space space = getSpace();
        if (space == null) {
            return ERROR;
        }

        // If the user is opted in, we won't show them the page.
        SubscriptionType subscriptionType = blogWatcherOptOutService.getSubscriptionType(spaceKey);
        if (!subscriptionType.equals(SubscriptionType.NONE) && !subscriptionType.equals(SubscriptionType.OPTED_OUT)) {
            return "none";
        }

        return "success";
    }

    /**
     * Reads the key parameter from the current request on every call rather than caching the
     * space.
     */
    private Space getSpace() {
        HttpServletRequest request = ServletActionContext.getRequest();
        return spaceManager.getSpace(request.getParameter("key"));
    }

    /**
     * Serializes the space key and the current user's key for the page; both the space and the
     * user are dereferenced directly, so the key must name an existing space and the user must be
     * logged in.
     */
    public String getOptOutData() {
        Space space = getSpace();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        BlogWatchersOptOutModel blogWatchersOptOutModel = new BlogWatchersOptOutModel();
        blogWatchersOptOutModel.setSpaceKey(space.getKey());
        blogWatchersOptOutModel.setUserKey(user.getKey().getStringValue());
        Gson gson = new Gson();
        return gson.toJson(blogWatchersOptOutModel);
    }

    /**
     * Falls back to an empty string when no space matches, so an unknown key yields an empty name
     * rather than an exception.
     */
    public String getSpaceName() {
        HttpServletRequest request = ServletActionContext.getRequest();
        Space space = spaceManager.getSpace(request.getParameter("key"));
        String name = "";
        if (space != null) {
            name = space.getName();
        }
        return name;
    }

    public void setBlogWatcherOptOutService(BlogWatcherOptOutService blogWatcherOptOutService) {
        this.blogWatcherOptOutService = blogWatcherOptOutService;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
}
