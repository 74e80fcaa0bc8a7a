/*
 * Exposes REST endpoints under /views to create, list by board, fetch, update and delete saved
 * views for the current Jira user. Every endpoint first reads the logged-in user from the
 * authentication context and answers 403 when there is none. It then works through ViewService,
 * which stores the View entities and converts them to beans. Any exception thrown after the user
 * check becomes a 500 whose body is built by getErrorBean. The global administer permission allows
 * two things: creating a view for another owner and deleting a view owned by someone else.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.View;
import com.valvofen.plugins.easyagile.userstorymaps.services.ViewService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/views")
@Named
public class ViewResource {

    /**
     * Shared by every endpoint through getErrorBean, so each 500 response is also written to the
     * log with its stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(ViewResource.class);

    private ViewService viewService;

    @ComponentImport
    private JiraAuthenticationContext jiraAuthenticationContext;

    @ComponentImport
    private GlobalPermissionManager globalPermissionManager;

    @Inject
    public ViewResource(ViewService viewService,
                        JiraAuthenticationContext jiraAuthenticationContext,
                        GlobalPermissionManager globalPermissionManager) {
        this.viewService = viewService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.globalPermissionManager = globalPermissionManager;
    }

    /**
     * Builds the body of every 500 response, carrying the exception message and its full stack
     * trace as text.
     */
    private ErrorBean getErrorBean (Exception e) {
        ErrorBean errorBean = new ErrorBean();
        errorBean.message = e.getMessage();
        StringWriter sw = new StringWriter();
        // The trace is printed into an in-memory StringWriter, so it ends up in the response body
        // rather than on standard error.
        e.printStackTrace(new PrintWriter(sw));

        errorBean.stack = sw.toString();
        log.error("Error in Easy Agile User Story Maps REST API", e);
        return errorBean;
    }

    /**
     * Creates a view and returns only its new id and creation time. The order of outcomes is: no
     * user gives 403, an invalid bean gives 400, a foreign owner without admin rights gives 403,
     * and any thrown error gives 500.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response createView(ViewBean viewBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        // unauthenticated 403 return
        if(user == null) {
            return Response.status(403).build();
        }

        try {
            if(!viewBean.isValidForCreate()) {
                return Response.status(400).build();
            }

            String userKey = user.getKey();

            // if owner passed in, check admin permissions and set userKey to owner
            if(viewBean.owner != null && !StringUtils.equals(viewBean.owner, userKey)) {
                if(!isJiraAdministrator()) {
                    return Response.status(403).build();
                }

                userKey = viewBean.owner;
            }

            // A fresh bean is used so the response echoes nothing from the request except what the
            // service assigned.
            ViewBean viewIdBean = new ViewBean();
            View view = viewService.createView(viewBean, userKey);
            viewIdBean.id = view.getID();
            viewIdBean.createdAt = view.getCreatedAt();
            return Response.ok(viewIdBean).build();
        }
        catch (Exception e) {
            return Response.status(500).entity(this.getErrorBean(e)).build();
        }

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/board/{boardId}")
    public Response getViewsForBoardId(
            @PathParam("boardId") String boardIdString) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        // unauthenticated 403 return
        if(user == null) {
            return Response.status(403).build();
        }

        try {
            String userKey = user.getKey();
            // A non-numeric path segment such as "abc" throws NumberFormatException here and is
            // answered with 500, not 400.
            Integer boardId = Integer.valueOf(boardIdString);
            View[] views = viewService.getViewsByBoardId(boardId);

            List<ViewBean> viewBeans = new ArrayList<>();

            for (View view: views) {
                // This uses the three-argument toBean with false, unlike the single-view endpoint,
                // which uses the two-argument form.
                viewBeans.add(viewService.toBean(view, userKey, false));
            }

            ViewListBean viewListBean = new ViewListBean(boardId, viewBeans);
            return Response.ok(viewListBean).build();
        }
        catch (Exception e) {
            return Response.status(500).entity(this.getErrorBean(e)).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{viewId}")
    public Response getViewById(
            @PathParam("viewId") String viewId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        // unauthenticated 403 return
        if(user == null) {
            return Response.status(403).build();
        }

        try {
            String userKey = user.getKey();
            // Only a null lookup yields 404; a malformed id fails in Integer.valueOf and yields
            // 500.
            View view = viewService.getViewById(Integer.valueOf(viewId));

            if(view == null) {
                return Response.status(404).build();
            }
            return Response.ok(viewService.toBean(view, userKey)).build();
        }
        catch (Exception e) {
            return Response.status(500).entity(this.getErrorBean(e)).build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{viewId}")
    public Response updateView(@PathParam("viewId") String viewIdString, ViewBean viewBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        if(user == null) {
            return Response.status(403).build();
        }

        try {
            String userKey = user.getKey();
            Integer viewId = Integer.valueOf(viewIdString);
            View view = viewService.getViewById(viewId);

            // A missing view and a view owned by someone else both give 403. Unlike delete,
            // administrators get no exception here, so only the owner can update.
            if(view == null || !StringUtils.equals(userKey, view.getOwnerId())) {
                return Response.status(403).build();
            }

            // The body is validated only after the ownership check, so a non-owner sending an
            // invalid body still gets 403 rather than 400.
            if(!viewBean.isValidForUpdate()) {
                return Response.status(400).build();
            }

            viewService.updateView(viewId, viewBean);

            return Response.status(204).build();
        } catch (Exception e) {
            return Response.status(500).entity(this.getErrorBean(e)).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{viewId}")
    public Response deleteView(@PathParam("viewId") String viewIdString) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        if(user == null) {
            return Response.status(403).build();
        }

        try {
            String userKey = user.getKey();
            Integer viewId = Integer.valueOf(viewIdString);
            View view = viewService.getViewById(viewId);

            // Deletion is allowed for the owner or for a Jira administrator. If user "u1" deletes
            // a view owned by "u2", the call goes through only when u1 holds the administer
            // permission. A missing view gives 403, not 404.
            if(view == null || (!StringUtils.equals(userKey, view.getOwnerId()) && !isJiraAdministrator())) {
                return Response.status(403).build();
            }

            viewService.deleteView(viewId);

            return Response.status(204).build();
        } catch (Exception e) {
            return Response.status(500).entity(this.getErrorBean(e)).build();
        }
    }

    /**
     * Reads the logged-in user again rather than taking it as a parameter. It returns false for
     * anonymous requests, so callers never reach the permission manager with a null user.
     */
    private Boolean isJiraAdministrator() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        if(user == null) {
            return false;
        }

        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }
}
