/*
 * Serves retrospective boards as JSON under /retro: creating, reading, updating, opening and
 * closing retros, moods, columns, board categories and participants. Every endpoint first asks the
 * authentication context for the logged-in user and answers 403 when there is none. It then turns
 * path or query strings into integers, hands the work to RetroService or RetroParticipantsService,
 * and maps the result or exception to a status. Retro beans built here go through
 * filterRetroBeanForUser with the caller's key before they are returned. Several writes afterwards
 * call invalidateRetroBean or invalidateAllRetroBeans on the service, and unexpected exceptions
 * become 500 responses carrying an ErrorBean.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.Retro;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroCategory;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.valvofen.plugins.easyagile.userstorymaps.services.RetroParticipantsService;
import com.valvofen.plugins.easyagile.userstorymaps.services.RetroService;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.CannotRemoveYourselfException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.NotAParticipantException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroNotFoundException;
import com.valvofen.plugins.easyagile.userstorymaps.services.exceptions.RetroPermissionException;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a named component so the constructor below can be injected, and rooted at /retro,
 * so every sub-path here is relative to it.
 */
@Path("/retro")
@Named
public class RetroResource {

    /**
     * Shared by getErrorBean and by the catch blocks that log the exception message before
     * building an error body.
     */
    private static final Logger log = LoggerFactory.getLogger(RetroResource.class);

    /**
     * Annotated as an imported host component; the instance the endpoints use is the one the
     * constructor assigns.
     */
    @ComponentImport
    private JiraAuthenticationContext jiraAuthenticationContext;

    @ComponentImport
    private GlobalPermissionManager globalPermissionManager;

    private RetroService retroService;

    private RetroParticipantsService retroParticipantsService;
    /**
     * All four collaborators come in through this constructor and are stored as given; no endpoint
     * null-checks them, so each must be supplied.
     */
    @Inject
    public RetroResource(RetroParticipantsService retroParticipantsService, RetroService retroService, JiraAuthenticationContext jiraAuthenticationContext, GlobalPermissionManager globalPermissionManager) {
        this.retroService = retroService;
        this.retroParticipantsService = retroParticipantsService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.globalPermissionManager = globalPermissionManager;
    }

    /**
     * Builds the error body for failed requests: the exception message plus its full stack trace,
     * rendered into a string through a StringWriter. As a side effect it logs the exception with
     * its stack at error level, so every response built with it also produces a log entry.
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

    @POST
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createNamedRetro(RetroBean retroBean) {
        // No logged-in user means an anonymous request, which is answered with 403 before the body
        // is even looked at.
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            // The validity check sits inside the try, so a missing body (null bean) throws here
            // and is reported as 500, not 400.
            if (!retroBean.isValidNamedRetro()) {
                return Response.status(Status.BAD_REQUEST).build();
            }

            Integer boardId = retroBean.boardId;
            String retroName = retroBean.name;

            // Create, convert, then filter: filtering works on the converted bean, so what this
            // caller may see is decided by the service from their user key.
            Retro retro = retroService.createNamedRetro(boardId, retroName);
            RetroBean createdRetroBean = retroService.convertRetroToBean(retro);
            RetroBean filteredRetroBean = retroService.filterRetroBeanForUser(createdRetroBean, user.getKey());

            // Returns status 201 with the filtered bean; the ok() status is replaced by CREATED.
            return Response.ok(filteredRetroBean).status(Status.CREATED).build();
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @GET
    @Path("/{retroId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRetroById(@PathParam("retroId") String retroIdString) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            // Integer.valueOf throws NumberFormatException for ids like "abc" or an empty string;
            // the catch below turns that into a 500.
            Integer retroId = Integer.valueOf(retroIdString);
            RetroBean retroBean = retroService.getRetroBeanById(retroId);
            // A null bean from the service is the only not-found signal here and becomes a 404
            // with no body.
            if (retroBean == null) {
                return Response.status(Status.NOT_FOUND).build();
            }
            RetroBean filteredRetroBean = retroService.filterRetroBeanForUser(retroBean, user.getKey());

            return Response.ok(filteredRetroBean).build();
        } catch(Exception e) {
            log.error(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/board/{boardId}/sprint/{sprintId}")
    public Response getRetroByBoardAndSprint(@PathParam("boardId") String boardIdString, @PathParam("sprintId") String sprintIdString)  {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            Integer boardId = Integer.valueOf(boardIdString);
            Integer sprintId = Integer.valueOf(sprintIdString);

            // The retro for a board and sprint pair is fetched or created on demand, so this GET
            // can write a new retro on first access.
            Retro retro = retroService.getOrCreateRetroForSprint(boardId, sprintId);
            RetroBean retroBean = retroService.convertRetroToBean(retro);
            RetroBean filteredRetroBean = retroService.filterRetroBeanForUser(retroBean, user.getKey());

            return Response.ok(filteredRetroBean).build();
        } catch(Exception e) {
            log.error(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/")
    public Response getRetrosByBoardId(@QueryParam("boardId") String boardIdString, @QueryParam("maxResults") String maxResultsString) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            Integer boardId = Integer.valueOf(boardIdString);
            Retro[] retros;

            // maxResults is optional: "10" calls the two-argument overload with 10, while an
            // absent parameter calls the board-only overload. An absent boardId reaches
            // Integer.valueOf(null), throws NumberFormatException and yields a 500.
            if (maxResultsString != null) {
                Integer maxResults = Integer.valueOf(maxResultsString);
                retros = retroService.getRetrosByBoardId(boardId, maxResults);
            } else {
                retros = retroService.getRetrosByBoardId(boardId);
            }

            // Conversion and per-user filtering run over the whole array, mirroring the
            // single-retro endpoints.
            RetroBean[] retroBeans = retroService.convertRetroArrayToBeans(retros);
            RetroBean[] filteredBeans = retroService.filterRetroBeansForUser(retroBeans, user.getKey());

            return Response.ok(filteredBeans).build();
        } catch(Exception e) {
            log.error(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroId}")
    public Response updateRetro(@PathParam("retroId") String retroIdString, RetroBean requestRetroBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        Integer retroId = Integer.valueOf(retroIdString);
        requestRetroBean.boardId = retroId;

        if (!requestRetroBean.isValidRetro()) {
            return Response.status(Status.BAD_REQUEST).build();
        }

        // The existing retro is loaded first and passed with the request bean to updateRetro,
        // which returns the entity the response is built from.
        Retro existingRetro = retroService.getRetroById(retroId);

        try {
            Retro retro = retroService.updateRetro(existingRetro, requestRetroBean);
            RetroBean retroBean = retroService.convertRetroToBean(retro);
            RetroBean filteredRetroBean = retroService.filterRetroBeanForUser(retroBean, user.getKey());

            // Invalidation uses the id from the freshly converted bean and runs after filtering,
            // just before the response is returned.
            retroService.invalidateRetroBean(retroBean.id);
            return Response.ok(filteredRetroBean).build();
        } catch(Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroId}/moods")
    public Response createOrUpdateRetroMood(@PathParam("retroId") String retroIdString, RetroMoodBean retroMoodBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer retroId = Integer.valueOf(retroIdString);
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            String userKey = user.getKey();
            // The mood's userId is overwritten with the caller's key before validation, so the
            // stored mood is attributed to the caller whatever the body sent.
            retroMoodBean.userId = userKey;

            if (!retroMoodBean.isValidRetroMood()) {
                return Response.status(Status.BAD_REQUEST).build();
            }

            // Setting a mood requires only permission to view the retro; without it the answer is
            // 403.
            if (!retroService.doesUserHavePermissionToViewRetro(retroId, userKey)) {
                return Response.status(Status.FORBIDDEN).build();
            }

            Retro retro = retroService.getRetroById(retroId);
            // The service returns every mood of the retro, not just the caller's, and that full
            // array is sent back with 201.
            RetroMoodBean[] allRetroMoods = retroService.createOrUpdateRetroMood(retroMoodBean, retro);

            retroService.invalidateRetroBean(retro.getID());

            return Response.ok(allRetroMoods).status(Status.CREATED).build();
        } catch(Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{retroId}/moods")
    public Response deleteRetroMood(@PathParam("retroId") String retroIdString, RetroMoodBean retroMoodBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer retroId = Integer.valueOf(retroIdString);
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            String userKey = user.getKey();

            // Same view-permission gate as setting a mood; deletion is then keyed by the caller's
            // user key and the retro.
            if (!retroService.doesUserHavePermissionToViewRetro(retroId, userKey)) {
                return Response.status(Status.FORBIDDEN).build();
            }

            Retro retro = retroService.getRetroById(retroId);
            retroService.deleteRetroMood(userKey, retro);
            retroService.invalidateRetroBean(retro.getID());

            return Response.ok("").status(Status.CREATED).build();
        } catch(Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/column/{columnId}")
    public Response updateRetroColumn(@PathParam("columnId") String columnIdString, RetroColumnBean requestRetroColumnBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            Integer columnId = Integer.valueOf(columnIdString);
            // The update is driven entirely by the request bean. The path id is used afterwards to
            // look up the column and, through it, its owning retro.
            retroService.updateRetroColumn(requestRetroColumnBean);

            RetroColumn retroColumn = retroService.getRetroColumn(columnId);
            Retro updatedRetro = retroColumn.getRetro();

            // The owning retro's cached bean is invalidated once the column change is stored.
            retroService.invalidateRetroBean(updatedRetro.getID());

            // The response holds all columns of that retro, converted to beans, not only the one
            // that changed.
            RetroColumn[] updatedColumns = updatedRetro.getRetroColumns();
            RetroColumnBean[] updatedColumnsBean = retroService.convertRetroColumnsToBean(updatedColumns);

            return Response.ok(updatedColumnsBean).build();
        } catch(Exception e) {
            log.error(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{retroId}/close")
    public Response closeRetro(@PathParam("retroId") Integer retroId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            String userKey = user.getKey();
            // The service both closes the retro and returns its bean, which goes back unfiltered.
            // A missing retro maps to 404, a permission failure to 403 (both with an ErrorBean),
            // and anything else to 500.
            RetroBean bean = retroService.closeRetro(userKey, retroId);
            return Response.ok(bean).status(Status.CREATED).build();
        } catch (RetroNotFoundException e) {
            return Response.status(Status.NOT_FOUND).entity(getErrorBean(e)).build();
        } catch (RetroPermissionException e) {
            return Response.status(Status.FORBIDDEN).entity(getErrorBean(e)).build();
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{retroId}/open")
    public Response openRetro(@PathParam("retroId") Integer retroId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            String userKey = user.getKey();
            // Mirrors closeRetro with the same exception-to-status mapping, including 201 on
            // success.
            RetroBean bean = retroService.openRetro(userKey, retroId);
            return Response.ok(bean).status(Status.CREATED).build();
        } catch (RetroNotFoundException e) {
            return Response.status(Status.NOT_FOUND).entity(getErrorBean(e)).build();
        } catch (RetroPermissionException e) {
            return Response.status(Status.FORBIDDEN).entity(getErrorBean(e)).build();
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/board/{boardId}/categories")
    public Response createRetroCategory(@PathParam("boardId") String requestBoardId, RetroCategoryBean requestRetroCategoryBean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        Integer boardId = Integer.valueOf(requestBoardId);

        try {
            // Creation requires the category bean to pass its own create check; otherwise 400 with
            // no body.
            if (!requestRetroCategoryBean.isValidCreateCategory()) {
                return Response.status(Status.BAD_REQUEST).build();
            }

            RetroCategory retroCategory = retroService.createRetroCategory(requestRetroCategoryBean, boardId);
            // Every retro bean is invalidated rather than one, because the category is stored
            // against the board, not a single retro.
            retroService.invalidateAllRetroBeans();

            return Response.ok(retroService.convertRetroCategoryToBean(retroCategory)).build();
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/board/{boardId}/categories")
    public Response getRetroCategories(@PathParam("boardId") String requestBoardId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            Integer boardId = Integer.valueOf(requestBoardId);
            RetroCategory[] retroCategories = retroService.getRetroCategories(boardId);
            return Response.ok(retroService.convertRetroCategoriesToBean(retroCategories)).build();
        } catch(Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @DELETE
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/board/{boardId}/categories/{categoryId}")
    public Response deleteRetroCategoryById(@PathParam("boardId") String boardIdString, @PathParam("categoryId") String categoryIdString) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            Integer categoryId = Integer.valueOf(categoryIdString);

            // An unknown category id yields 404 before any default-name check.
            RetroCategory retroCategoryToDelete = retroService.getRetroCategoryById(categoryId);

            if (retroCategoryToDelete == null) {
                return Response.status(Status.NOT_FOUND).build();
            }

            // Default categories are protected by name. If the category's name equals any default
            // name for the board, the answer is 400 with a fixed message and an empty stack, built
            // directly so nothing is logged. A non-numeric board id makes Integer.parseInt throw,
            // which ends in a 500.
            for (String retroCategoryName: retroService.getDefaultRetroCategories(Integer.parseInt(boardIdString))) {
                if (retroCategoryName.equals(retroCategoryToDelete.getName())) {
                    // Default Retro Category, we don't want to delete these
                    ErrorBean errorBean = new ErrorBean();
                    errorBean.message = "Unable to delete default category";
                    errorBean.stack = "";

                    return Response.status(Status.BAD_REQUEST).entity(errorBean).build();
                }
            }

            // Only reached for non-default categories; success returns an empty 200.
            retroService.deleteRetroCategory(categoryId);

            return Response.ok().build();

        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @GET
    @Path("/{retroId}/participants")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getRetroParticipants(@PathParam("retroId") String retroIdString) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer retroId = Integer.valueOf(retroIdString);
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            // Returns the retro's participant list with 200; any service failure becomes 500.
            RetroParticipantBean[] participants = retroParticipantsService.getRetroParticipants(retroId);
            return Response.ok(participants).status(Status.OK).build();
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @POST
    @Path("/{retroId}/participants")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response addRetroParticipant(@PathParam("retroId") String retroIdString, RetroParticipantBean bean) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer retroId = Integer.valueOf(retroIdString);
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        // The participant bean is validated before the try, so an invalid body returns 400 without
        // calling the service.
        if (!bean.isValid()) {
            return Response.status(Status.BAD_REQUEST).build();
        }

        try {
            // The caller's key is passed along with the new participant. A
            // NotAParticipantException from the service becomes a bare 400, and the added
            // participant is returned with 201.
            RetroParticipantBean participant = retroParticipantsService.addRetroParticipant(retroId, user.getKey(), bean);
            return Response.ok(participant).status(Status.CREATED).build();
        } catch (NotAParticipantException e) {
            return Response.status(Status.BAD_REQUEST).build();
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }

    @DELETE
    @Path("/{retroId}/participants/{userId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response deleteRetroParticipant(@PathParam("retroId") String retroIdString, @PathParam("userId") String userId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Integer retroId = Integer.valueOf(retroIdString);
        if (user == null) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            // The request has no body, so the participant to remove is built from the userId path
            // segment alone.
            RetroParticipantBean bean = new RetroParticipantBean();
            bean.userId = userId;

            retroParticipantsService.deleteRetroParticipant(retroId, user.getKey(), bean);
            return Response.status(Status.OK).build();
        } catch (NotAParticipantException | CannotRemoveYourselfException e) {
            return Response.status(Status.BAD_REQUEST).build();
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(getErrorBean(e)).build();
        }
    }
}
