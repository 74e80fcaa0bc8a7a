/*
 * JAX-RS resource, keyed by a space in the path, that adds and removes watching users, watching
 * groups and user opt-outs, and sets space options. Each handler passes the space key and one
 * value from the body or path to a service and returns an empty 200 response. Service exceptions
 * are not caught here. Confluence blocks these calls while the site is in read-only mode.
 */
package com.valvofen.plugins.betterblogs.rest;

import com.valvofen.plugins.betterblogs.model.BlogWatchersOptionsModel;
import com.valvofen.plugins.betterblogs.service.BlogWatcherOptOutService;
import com.valvofen.plugins.betterblogs.service.BlogWatchersService;
import com.valvofen.plugins.betterblogs.service.BlogWatchersSubscriptionService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ReadOnlyAccessBlocked
@Path("/{space}")
public class BlogWatchersResource {
    private final BlogWatchersService blogWatchersService;
    private final BlogWatchersSubscriptionService blogWatchersSubscriptionService;
    private final BlogWatcherOptOutService blogWatcherOptOutService;

    public BlogWatchersResource(
            BlogWatchersService blogWatchersService,
            BlogWatchersSubscriptionService blogWatchersSubscriptionService,
            BlogWatcherOptOutService blogWatcherOptOutService
    ) {
        this.blogWatchersService = blogWatchersService;
        this.blogWatchersSubscriptionService = blogWatchersSubscriptionService;
        this.blogWatcherOptOutService = blogWatcherOptOutService;
    }

    @PUT
    @Path("/watcher")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addBlogWatcher(@PathParam("space") String spaceKey, BlogWatchersRequest request) {
        // The watcher is named by the username in the request body, whereas the opt-out endpoints
        // use user keys.
        this.blogWatchersSubscriptionService.addBlogWatcherForSpace(spaceKey, request.getUsername());

        return Response.ok().build();
    }

    @DELETE
    @Path("/watcher")
    public Response removeBlogWatcher(@PathParam("space") String spaceKey, BlogWatchersRequest request) {
        // This DELETE reads the same BlogWatchersRequest body as the PUT, so clients must send a
        // body that names the username.
        this.blogWatchersSubscriptionService.removeBlogWatcherForSpace(spaceKey, request.getUsername());

        return Response.ok().build();
    }

    @PUT
    @Path("/group")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addBlogWatchingGroup(@PathParam("space") String spaceKey, BlogWatchersRequest request) {
        // Groups are identified by the group name taken from the request body.
        this.blogWatchersSubscriptionService.addBlogWatchingGroupForSpace(spaceKey, request.getGroupName());

        return Response.ok().build();
    }

    @DELETE
    @Path("/group")
    public Response removeBlogWatchingGroup(@PathParam("space") String spaceKey, BlogWatchersRequest blogWatchersRequest) {
        this.blogWatchersSubscriptionService.removeBlogWatchingGroupForSpace(spaceKey, blogWatchersRequest.getGroupName());

        return Response.ok().build();
    }

    @PUT
    @Path("/opt-out")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addBlogWatcherOptOut(@PathParam("space") String spaceKey, BlogWatchersOptOutRequest request) {
        // Besides recording the opt-out for the given user key, the service removes the
        // authenticated user as a direct watcher.
        this.blogWatcherOptOutService.addBlogWatcherOptOut(spaceKey, request.getUserKey());;

        return Response.ok().build();
    }

    @DELETE
    @Path("/opt-out/{userkey}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeBlogWatcherOptOut(@PathParam("space") String spaceKey, @PathParam("userkey") String userKey) {
        // The user key comes from the path. The current user's subscription type decides whether
        // the opt-out row is deleted or that user is added as a watcher instead.
        this.blogWatcherOptOutService.removeBlogWatcherOptOut(spaceKey, userKey);;

        return Response.ok().build();
    }

    @PUT
    @Path("/spaceOptions")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setSpaceOptions(@PathParam("space") String spaceKey, BlogWatchersOptionsModel options) {
        // The JSON body binds to BlogWatchersOptionsModel, so disableOptOut is the only value read
        // from it.
        this.blogWatchersService.setOptions(spaceKey, options);

        return Response.ok().build();
    }
}
