/*
 * REST endpoints that read and write a board's settings, keyed by the board id in the path. A PUT
 * takes one of three exclusive paths: an update to extra card fields, a reset when no third level
 * is sent, or a third-level update stamped with the caller's key. Each path returns 204 on
 * success. A GET returns the stored settings as a bean, or 404 if there are none. Any exception
 * becomes a 500 with an ErrorBean.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.BoardSettings;
import com.valvofen.plugins.easyagile.userstorymaps.services.BoardSettingsService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/settings/board")
@Named
public class BoardSettingsResource {
    private static final Logger log = LoggerFactory.getLogger(ViewResource.class);

    @ComponentImport
    private JiraAuthenticationContext jiraAuthenticationContext;

    private BoardSettingsService boardSettingsService;

    @Inject
    public BoardSettingsResource(BoardSettingsService boardSettingsService,
                                 JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.boardSettingsService = boardSettingsService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /**
     * Puts the message and printed stack trace into the response body and logs the exception.
     */
    private ErrorBean getErrorBean(Exception e) {
        ErrorBean errorBean = new ErrorBean();
        errorBean.message = e.getMessage();
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        errorBean.stack = sw.toString();
        log.error("Error in Easy Agile User Story Maps board settings REST API", e);
        return errorBean;
    }

    /**
     * The order of checks decides the action. Extra card fields take priority, so a body with both
     * fields and a third level saves without touching lastUpdatedByUserId. A body with neither
     * resets the board's settings.
     */
    @PUT
    @Path("/{boardId}")
    public Response createBoardSettings(@PathParam("boardId") String boardIdString, BoardSettingsBean boardSettingsBean) {
        ApplicationUser user = this.jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // The path id overwrites any boardId in the body. A non-numeric id throws, and the
            // catch turns that into a 500.
            boardSettingsBean.boardId = Integer.valueOf(boardIdString);

            if(boardSettingsBean.extraIssueCardFields != null) {
                // Rejects more than three fields or a board id of zero or less, for example "0" or
                // "-5".
                if (!boardSettingsBean.isValidForCreateExtraIssueCardFields()) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
                boardSettingsService.createOrUpdateBoardSettings(boardSettingsBean);

                return Response.status(Response.Status.NO_CONTENT)
                        .build();
            }

            if(boardSettingsBean.thirdLevel == null) {
                boardSettingsService.resetBoardSettings(boardSettingsBean);

                return Response.status(Response.Status.NO_CONTENT)
                        .build();
            }

            // Overwrites any value sent in the body with the current user's key.
            boardSettingsBean.thirdLevel.lastUpdatedByUserId = user.getKey();
            if (!boardSettingsBean.isValidForCreateThirdLevel()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            boardSettingsService.createOrUpdateBoardSettings(boardSettingsBean);

            return Response.status(Response.Status.NO_CONTENT)
                    .build();
        }
        catch(Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(getErrorBean(e))
                    .build();
        }
    }

    /**
     * Parses the id and fetches the settings. A missing record gives 404, and a bad number falls
     * to the catch and returns 500.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{boardId}")
    public Response getBoardSettings(@PathParam("boardId") String boardIdString) {
        try {
            Integer boardId = Integer.valueOf(boardIdString);
            BoardSettings boardSettings = boardSettingsService.getBoardSettings(boardId);
            if (boardSettings == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.ok(boardSettingsService.toBean(boardSettings))
                    .build();
        }
        catch(Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(getErrorBean(e))
                    .build();
        }
    }
}
