/*
 * Exposes JAX-RS endpoints for creating, reading, updating and deleting retro items and their
 * votes, comments and reactions, and hands storage, permission decisions and bean conversion to
 * RetroService. Every endpoint first asks the authentication context for the logged-in user and
 * answers 403 when there is none. Most then load the entity, answer 404 if it is absent, check the
 * user's view permission on the owning retro and, after a write, call invalidateRetroBean with
 * that retro's ID. Other exceptions become 500 responses carrying an ErrorBean built by
 * getErrorBean.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItem;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemComment;
import com.valvofen.plugins.easyagile.userstorymaps.services.RetroService;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroItemNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroItemReactionNotFoundException;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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

import net.java.ao.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method path below is appended to /retroItems; for example, DELETE /retroItems/comment/12
 * reaches deleteRetroItemCommentById with commentId "12".
 */
@Path("/retroItems")
@Named
public class RetroItemResource {

    private static final Logger log = LoggerFactory.getLogger(RetroItemResource.class);

    /**
     * Imported as a host component through the Spring scanner. It supplies the logged-in user that
     * each endpoint checks before doing anything else.
     */
    @ComponentImport
    private JiraAuthenticationContext jiraAuthenticationContext;

    @ComponentImport
    private GlobalPermissionManager globalPermissionManager;

    /**
     * Handles persistence, permission decisions and entity-to-bean conversion. This class only
     * orders those calls and maps their outcomes to HTTP statuses.
     */
    private RetroService retroService;

    /**
     * Dependencies arrive through constructor injection and are stored in fields that no shown
     * code reassigns.
     */
    @Inject
    public RetroItemResource(RetroService retroService, JiraAuthenticationContext jiraAuthenticationContext, GlobalPermissionManager globalPermissionManager) {
        this.retroService = retroService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.globalPermissionManager = globalPermissionManager;
    }

    /**
     * Builds every generic 500 body from the exception's message and its full stack trace, printed
     * into a string. It also logs the exception at error level, so the failure is both returned to
     * the client and recorded on the server.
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

    /**
     * Answers 201 with the request bean updated from the stored item, not with a bean converted
     * from the entity.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response createRetroItem(RetroItemBean retroItemBean) {
        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        // Anything thrown inside this block, whether by the service or by the bean, is caught
        // below and becomes a 500 with an ErrorBean.
        try {
            // Unless the client set anonymous to true, the author is forced to the caller's key
            // and any createdBy that was sent is replaced. With anonymous true, the sent createdBy
            // is kept, and validation accepts it only if it is null or non-blank.
            if (retroItemBean.anonymous == null || !retroItemBean.anonymous) {
                retroItemBean.createdBy = user.getKey();
            }

            // Check if user has permission to create retro item
            if (!retroService.doesUserHavePermissionToViewRetro(retroItemBean.retroId, user.getKey())) {
                // 403 Forbidden
                return Response.status(403).build();
            }

            // Validate request body
            if (!retroItemBean.isValidRetroItem()) {
                // 400 Bad Request
                return Response.status(400).build();
            }

            //// Create retro item ////
            RetroItem retroItem = retroService.createRetroItem(retroItemBean);

            // Overwrite the request bean with the values of the new retro item
            retroItemBean.anonymous = null;
            // A new item has no votes, categories, comments or reactions, so these arrays are set
            // empty rather than echoing what the client sent. The anonymous flag has just been
            // cleared, and id, createdAt and createdBy are taken from the saved entity.
            retroItemBean.id = retroItem.getID();
            retroItemBean.createdAt = retroItem.getCreatedAt();
            retroItemBean.createdBy = retroItem.getCreatedBy();
            retroItemBean.votes = new RetroVoteBean[] {};
            retroItemBean.categories = new RetroCategoryBean[] {};
            retroItemBean.comments = new RetroItemCommentBean[] {};
            retroItemBean.reactions = new RetroItemReactionBean[] {};

            // Runs only after the item is saved, and takes the retro ID from the saved entity
            // rather than from the request.
            retroService.invalidateRetroBean(retroItem.getRetro().getID());

            // 201 Created
            return Response.ok(retroItemBean).status(201).build();

        } catch (Exception e) {
            // 500 Internal Server Error
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    /**
     * Answers 404 for a missing item, 403 when neither the action-column exemption nor retro
     * permission applies, and otherwise 200 with the converted bean.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroItemId}")
    public Response getRetroItemById(@PathParam("retroItemId") String retroItemIdString, RetroItemBean requestRetroItemBean) {

        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        // A non-numeric ID makes Integer.valueOf throw NumberFormatException inside the try, so
        // the reply is 500 with an ErrorBean. The same holds for the other endpoints that parse
        // String IDs.
        try {
            // Parse retroItemId
            Integer retroItemId = Integer.valueOf(retroItemIdString);

            // Get retroItem
            Optional<RetroItem> retroItem = retroService.getRetroItemById(retroItemId);
            if (!retroItem.isPresent()) {
                // 404 Not Found
                return Response.status(404).build();
            }

            // Items in the action column can be viewed without retro permission
            Boolean isActionItem = Arrays.stream(retroItem.get().getRetro().getRetroColumns())
                .filter(RetroColumn::getIsActionColumn)
                .map(Entity::getID)
                .findFirst()
                .map(columnId -> columnId.equals(retroItem.get().getColumnId()))
                .orElse(false);

            // Check permissions
            if (!isActionItem && !retroService.doesUserHavePermissionToViewRetro(retroItem.get().getRetro().getID(), user.getKey())) {
                // Reached only when the item is outside the action column and the user lacks view
                // permission. The action-column test finds the first column flagged isActionColumn
                // and compares its ID with the item's columnId. Example: with columns 4 (action)
                // and 7, an item in 4 skips the permission check and an item in 7 needs it. If the
                // retro has no action column, the test is false and permission is always required.
                return Response.status(403).build();
            }

            // Unlike create, the reply is produced by convertRetroItemToBean from the stored
            // entity rather than from the request.
            RetroItemBean retroItemBean = retroService.convertRetroItemToBean(retroItem.get());

            // 200 OK
            return Response.ok(retroItemBean).build();

        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    /**
     * Answers 200 with no body, so the stored result is seen only by reading the item again.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroItemId}")
    public Response updateRetroItemById(@PathParam("retroItemId") String retroItemIdString, RetroItemBean requestRetroItemBean) {
        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        // The first permission check uses the retroId from the request body, before the path ID is
        // parsed or the item loaded.
        try {
            // Check permissions
            if (!retroService.doesUserHavePermissionToViewRetro(requestRetroItemBean.retroId, user.getKey())) {
                return Response.status(403).build();
            }

            // Parse retroItemId
            Integer retroItemId = Integer.valueOf(retroItemIdString);


            // Get retroItem
            Optional<RetroItem> retroItem = retroService.getRetroItemById(retroItemId);
            if (!retroItem.isPresent()) {
                // 404 Not Found
                return Response.status(404).build();
            }

            // Check permissions on the retro the item belongs to
            if (!retroService.doesUserHavePermissionToViewRetro(retroItem.get().getRetro().getID(), user.getKey())) {
                // 403 Forbidden
                return Response.status(403).build();
            }

            // Reached only when both checks pass. The check against the stored item's retro is
            // needed because the body's retroId is chosen by the client: without it, a user with
            // access to one retro could name that retro and edit an item belonging to another.
            retroService.updateRetroItem(retroItem.get(), requestRetroItemBean);

            // Invalidation uses the retro of the loaded item, not the retroId from the body.
            retroService.invalidateRetroBean(retroItem.get().getRetro().getID());

            // 200 OK
            return Response.ok().build();

        } catch (Exception e) {
            // 500 Internal Server Error
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/board/{boardId}/sprint/{sprintId}")
    public Response getRetroItemsByBoardAndSprint(@PathParam("boardId") String boardIdString, @PathParam("sprintId") String sprintIdString) {
        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        try {
            // Both path segments are parsed before the service call, and the caller's key is
            // passed to the service along with them.
            Integer boardId = Integer.valueOf(boardIdString);
            Integer sprintId = Integer.valueOf(sprintIdString);

            RetroItem[] retroItems = retroService.getRetroItemsByBoardIdAndSprintId(boardId, sprintId, user.getKey());
            // Each entity is converted on its own. An empty result gives an empty list, which is
            // still answered with 200.
            List<RetroItemBean> retroItemBeans = Arrays.stream(retroItems).map(retroService::convertRetroItemToBean).collect(Collectors.toList());

            // The wrapper carries the sprint ID, but only its results list is sent, so the body is
            // a plain list of item beans with no sprint ID.
            RetroItemListBean retroItemListBean = new RetroItemListBean(sprintId, retroItemBeans);

            // 200 OK
            return Response.ok(retroItemListBean.results).build();
        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroItemId}")
    public Response deleteRetroItemById(@PathParam("retroItemId") String retroItemIdString) {
        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        try {
            // Parse retroItemId
            Integer retroItemId = Integer.valueOf(retroItemIdString);

            // Get retroItem
            Optional<RetroItem> retroItem = retroService.getRetroItemById(retroItemId);
            if (!retroItem.isPresent()) {
                // 404 Not Found
                return Response.status(404).build();
            }

            // Check permissions
            if (!retroService.doesUserHavePermissionToViewRetro(retroItem.get().getRetro().getID(), user.getKey())) {
                // 403 Forbidden
                return Response.status(403).build();
            }

            // The retro ID is read and invalidation is done before deleteRetroItem runs, while the
            // entity is still loaded. Because of this order, a delete that then throws still
            // leaves the retro invalidated. Success answers 204 with no body.
            retroService.invalidateRetroBean(retroItem.get().getRetro().getID());

            retroService.deleteRetroItem(retroItem.get());

            // 204 No Content
            return Response.status(204).build();
        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroItemId}/vote")
    public Response updateRetroVote(@PathParam("retroItemId") String retroItemIdString, RetroVoteBean requestRetroVoteBean) {
        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        try {
            // Parse retroItemId
            Integer retroItemId = Integer.valueOf(retroItemIdString);

            // Get retroItem
            Optional<RetroItem> retroItem = retroService.getRetroItemById(retroItemId);
            if (!retroItem.isPresent()) {
                // 404 Not Found
                return Response.status(404).build();
            }


            // Set userKey to authenticated user
            String userKey = user.getKey();

            // Check permissions
            if (!retroService.doesUserHavePermissionToViewRetro(retroItem.get().getRetro().getID(), user.getKey())) {
                return Response.status(403).build();
            }
            // Set after the permission check and before validation, so every vote is attributed to
            // the logged-in user whatever createdBy the body carried, and isValidVote checks that
            // value.
            requestRetroVoteBean.createdBy = userKey;

            // Validate request body
            if (!requestRetroVoteBean.isValidVote()) {
                // 400 Bad Request
                return Response.status(400).build();
            }

            // Create vote
            RetroItem updatedRetroItem = retroService.createOrUpdateRetroVote(retroItem.get(), requestRetroVoteBean);

            // The item returned by the vote call is converted, so the reply holds the whole item
            // after the vote rather than the vote alone.
            RetroItemBean retroItemBean = retroService.convertRetroItemToBean(updatedRetroItem);

            retroService.invalidateRetroBean(updatedRetroItem.getRetro().getID());

            // 200 OK
            return Response.ok(retroItemBean).build();
        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroItemId}/comment")
    public Response createRetroItemComment(@PathParam("retroItemId") String retroItemIdString, RetroItemCommentBean requestRetroItemCommentBean) {
        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        try {
            // Parse retroItemId
            Integer retroItemId = Integer.valueOf(retroItemIdString);

            // Get retroItem
            Optional<RetroItem> retroItem = retroService.getRetroItemById(retroItemId);
            if (!retroItem.isPresent()) {
                // 404 Not Found
                return Response.status(404).build();
            }

            // Check permissions
            if (!retroService.doesUserHavePermissionToViewRetro(retroItem.get().getRetro().getID(), user.getKey())) {
                return Response.status(403).build();
            }

            // Same rule as item creation: the author becomes the caller unless anonymous is true.
            // In that case the client's createdBy is kept, and it must be null or non-blank to
            // pass validation.
            if (requestRetroItemCommentBean.anonymous == null || !requestRetroItemCommentBean.anonymous) {
                requestRetroItemCommentBean.createdBy = user.getKey();
            }

            // Validate request body
            if (!requestRetroItemCommentBean.isValidCreateComment()) {
                // 400 Bad Request
                return Response.status(400).build();
            }

            // Create comment
            RetroItem updatedRetroItem = retroService.createRetroItemComment(retroItem.get(), requestRetroItemCommentBean);

            // As with votes, the reply is the whole item after the change, built from the entity
            // the service returns.
            RetroItemBean retroItemBean = retroService.convertRetroItemToBean(updatedRetroItem);

            retroService.invalidateRetroBean(updatedRetroItem.getRetro().getID());

            // 200 OK
            return Response.ok(retroItemBean).build();
        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/comment/{commentId}")
    public Response deleteRetroItemCommentById(@PathParam("commentId") String commentIdString) {
        // Check if user is logged in
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            // 403 Forbidden
            return Response.status(403).build();
        }

        try {
            // Parse commentId
            Integer commentId = Integer.valueOf(commentIdString);

            // Get retroItemComment
            Optional<RetroItemComment> retroItemComment = retroService.getRetroItemCommentById(commentId);
            if (!retroItemComment.isPresent()) {
                // 404 Not Found
                return Response.status(404).build();
            }

            // Check permissions
            if (!retroService.doesUserHavePermissionToViewRetro(retroItemComment.get().getRetroItem().getRetro().getID(), user.getKey())) {
                // 403 Forbidden
                return Response.status(403).build();
            }

            // The owning item's ID is captured while the comment still exists. After
            // deleteRetroItemComment runs, the item is reloaded by this ID, so the returned bean
            // comes from a read made after the deletion.
            Integer retroItemId = retroItemComment.get().getRetroItem().getID();
            retroService.deleteRetroItemComment(commentId);

            Optional<RetroItem> updatedRetroItem = retroService.getRetroItemById(retroItemId);

            RetroItemBean retroItemBean = retroService.convertRetroItemToBean(updatedRetroItem.get());

            // Invalidation follows the reload and uses the reloaded item's retro.
            retroService.invalidateRetroBean(updatedRetroItem.get().getRetro().getID());

            // 200 OK
            return Response.ok(retroItemBean).build();
        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    /**
     * The path ID binds directly to Integer here, unlike the other endpoints, which parse a String
     * with Integer.valueOf inside the try.
     */
    @POST
    @Path("/{retroItemId}/reaction")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createOrUpdateReaction(
            @PathParam("retroItemId") Integer retroItemId,
            final AddRetroItemReactionBean reactionBean
    ) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) return Response.status(403).build();

        // Validation runs before the try, so an invalid body gets 400 without any service call.
        // Item lookup and the caller's key are passed to addRetroItemReaction.
        if (!reactionBean.isValid()) return Response.status(400).build();

        try {
            // The service returns the bean to send, so no conversion happens here.
            final var retroItemBean = retroService.addRetroItemReaction(retroItemId, user.getKey(), reactionBean);
            return Response.ok(retroItemBean).build();
        } catch (RetroItemNotFoundException e) {
            // A missing item is reported as 404 with a fixed message, with no stack trace and no
            // log entry, unlike the generic 500 path. Java requires this more specific catch to
            // come before catch (Exception).
            final var errorBean = new ErrorBean();
            errorBean.message = "Retro item not found";
            return Response.status(404).entity(errorBean).build();
        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

    @DELETE
    @Path("/reaction/{reactionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteReaction(@PathParam("reactionId") Integer reactionId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) return Response.status(403).build();

        try {
            // The reaction ID and the caller's key go to the service, which returns the bean that
            // is sent back.
            final var bean = retroService.deleteRetroItemReaction(reactionId, user.getKey());
            return Response.ok(bean).build();
        } catch (RetroItemReactionNotFoundException e) {
            // Reaction-not-found maps to 404 with a fixed message, and any other failure falls
            // through to the 500 handler.
            final var errorBean = new ErrorBean();
            errorBean.message = "Retro reaction not found";
            return Response.status(404).entity(errorBean).build();
        } catch (Exception e) {
            return Response.status(500).entity(getErrorBean(e)).build();
        }
    }

}
