/*
 * REST endpoints for creating and editing retrospective action items. Each request first requires
 * a logged-in user, otherwise it returns 403. The method then checks that the user may view the
 * owning retro and that the body is valid, and delegates the write to RetroService. After a
 * successful write, the retro's cached bean is invalidated by retro id. Any exception becomes a
 * 500 whose body carries the message and stack trace.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItem;
import com.valvofen.plugins.easyagile.userstorymaps.services.RetroService;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.Valid;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/actionItems")
@Named
public class ActionItemResource {

    private static final Logger log = LoggerFactory.getLogger(ActionItemResource.class);

    @ComponentImport
    private JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * Injected but not read by either endpoint.
     */
    @ComponentImport
    private GlobalPermissionManager globalPermissionManager;

    private RetroService retroService;

    @Inject
    public ActionItemResource(RetroService retroService,
                              JiraAuthenticationContext jiraAuthenticationContext,
                              GlobalPermissionManager globalPermissionManager) {
        this.retroService = retroService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.globalPermissionManager = globalPermissionManager;
    }

    /**
     * The permission check uses the retroId from the body and runs before isValid, so a valid body
     * is not enough on its own.
     */
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createActionItem(@Valid CreateActionItemBean createActionItemBean) {
        ApplicationUser user = this.jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            if (!retroService.doesUserHavePermissionToViewRetro(createActionItemBean.retroId, user.getKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            if (!createActionItemBean.isValid()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }


            // Create, then convert, then invalidate by the new item's retro id. The invalidation
            // needs the stored item, so it comes last.
            RetroItem actionItem = this.retroService.createActionItem(createActionItemBean);
            RetroItemBean actionItemBean = this.retroService.convertRetroItemToBean(actionItem);
            this.retroService.invalidateRetroBean(actionItem.getRetro().getID());
            // ok(entity) sets 200, then status(CREATED) replaces it with 201 and keeps the created
            // item as the body.
            return Response.ok(actionItemBean)
                    .status(Response.Status.CREATED)
                    .build();
        }
        catch(Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(getErrorBean(e))
                    .build();
        }
    }

    @PUT
    @Path("/{actionItemId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateActionItem(@PathParam("actionItemId") String actionItemIdString, EditActionItemBean editActionItemBean) {
        ApplicationUser user = this.jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {

            if (!editActionItemBean.isValid()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // A non-numeric id such as "abc" throws NumberFormatException, which the catch below
            // turns into a 500, not a 400.
            Integer actionItemId = Integer.valueOf(actionItemIdString);
            Optional<RetroItem> retroItem = retroService.getRetroItemById(actionItemId);
            if (!retroItem.isPresent()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            if (!retroService.doesUserHavePermissionToViewRetro(retroItem.get().getRetro().getID(), user.getKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // Only assignee is seeded from the stored item, so an omitted assignee keeps its
            // current value. Description, related issue key and status stay null unless the
            // request supplies them.
            RetroItemBean retroItemBean = new RetroItemBean();
            retroItemBean.assignee = retroItem.get().getAssignee();
            editActionItemBean.assignee.ifPresent(value -> retroItemBean.assignee=value);
            editActionItemBean.description.ifPresent(value -> retroItemBean.description=value);
            editActionItemBean.relatedIssueKey.ifPresent(value -> retroItemBean.relatedIssueKey=value);
            editActionItemBean.status.ifPresent(value -> retroItemBean.status=value);
            retroService.updateRetroItem(retroItem.get(), retroItemBean);
            this.retroService.invalidateRetroBean(retroItem.get().getRetro().getID());
            return Response.ok()
                    .build();
        }
        catch(Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(getErrorBean(e))
                    .build();
        }
    }

    /**
     * Fills the response body with the exception message and the full printed stack trace, and
     * logs the exception at error level.
     */
    private ErrorBean getErrorBean(Exception e) {
        ErrorBean errorBean = new ErrorBean();
        errorBean.message = e.getMessage();
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        errorBean.stack = sw.toString();
        log.error("Error in Easy Agile TeamRhythm REST API", e);
        return errorBean;
    }
}
