/*
 * Persists one settings row per board through ActiveObjects. Each write runs in a Jira
 * transaction. createOrUpdateBoardSettings looks the board up with getBoardSettings and then goes
 * either to create or to update. Both write paths store either the third-level fields or the extra
 * card fields, never both from one bean. toBean turns a row back into a bean, and the extra fields
 * come back as an array split from a comma-separated string.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services;

import com.valvofen.plugins.easyagile.userstorymaps.ao.BoardSettings;
import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ThirdLevelBean;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Date;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BoardSettingsServiceImpl implements BoardSettingsService {

    @ComponentImport
    private ActiveObjects activeObjects;

    @Autowired
    public BoardSettingsServiceImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Chooses between create and update by a lookup on boardId. The lookup runs outside the write
     * transaction, so it happens before the transaction that create or update then opens.
     */
    @Override
    public BoardSettings createOrUpdateBoardSettings(BoardSettingsBean boardSettingsBean) {
        BoardSettings boardSettings = getBoardSettings(boardSettingsBean.boardId);

        if(boardSettings == null) {
            return createBoardSettings(boardSettingsBean);
        }

        return updateBoardSettings(boardSettingsBean);
    }

    /**
     * Inserts a new row stamped with the current time. It is public but not part of the service
     * interface. It does not check for an existing row itself, so callers that go through it
     * directly can add a second row for the same board.
     */
    public BoardSettings createBoardSettings(BoardSettingsBean boardSettingsBean) {
        Transaction transaction = Txn.begin();
        try
        {
            final BoardSettings boardSettings = activeObjects.create(BoardSettings.class);
            boardSettings.setBoardId(boardSettingsBean.boardId);
            boardSettings.setCreatedAt(new Date());

            // When the bean carries a third-level block, its five fields are stored and
            // extraIssueCardFields in the same bean is ignored. Card fields are written only when
            // thirdLevel is null.
            if(boardSettingsBean.thirdLevel != null) {
                boardSettings.setThirdLevelIssueTypeId(boardSettingsBean.thirdLevel.issueTypeId);
                boardSettings.setThirdLevelLinkDirection(boardSettingsBean.thirdLevel.linkDirection);
                boardSettings.setThirdLevelLinkTypeId(boardSettingsBean.thirdLevel.linkTypeId);
                boardSettings.setThirdLevelProjectId(boardSettingsBean.thirdLevel.projectId);
                boardSettings.setThirdLevelUserId(boardSettingsBean.thirdLevel.lastUpdatedByUserId);
            }
            else if(boardSettingsBean.extraIssueCardFields != null) {
                boardSettings.setExtraIssueCardFields(boardSettingsBean.getExtraIssueCardFieldsCSV());
            }

            // The commit comes before the finally block runs, so finallyRollbackIfNotCommitted
            // rolls back only when save or an earlier step threw.
            boardSettings.save();
            transaction.commit();
            return boardSettings;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    private BoardSettings updateBoardSettings(BoardSettingsBean boardSettingsBean) {
        Transaction transaction = Txn.begin();
        try
        {
            // Looks the row up by board and then loads it again by primary key inside the
            // transaction. The row must exist, which createOrUpdateBoardSettings ensures before
            // calling this.
            final BoardSettings boardSettings = activeObjects.get(BoardSettings.class, getBoardSettings(boardSettingsBean.boardId).getID());

            if(boardSettingsBean.thirdLevel != null) {
                boardSettings.setThirdLevelIssueTypeId(boardSettingsBean.thirdLevel.issueTypeId);
                boardSettings.setThirdLevelLinkDirection(boardSettingsBean.thirdLevel.linkDirection);
                boardSettings.setThirdLevelLinkTypeId(boardSettingsBean.thirdLevel.linkTypeId);
                boardSettings.setThirdLevelProjectId(boardSettingsBean.thirdLevel.projectId);
                boardSettings.setThirdLevelUserId(boardSettingsBean.thirdLevel.lastUpdatedByUserId);
            }
            else if(boardSettingsBean.extraIssueCardFields != null) {
                boardSettings.setExtraIssueCardFields(boardSettingsBean.getExtraIssueCardFieldsCSV());
            }

            boardSettings.save();
            transaction.commit();
            return boardSettings;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public BoardSettings resetBoardSettings(BoardSettingsBean boardSettingsBean) {
        Transaction transaction = Txn.begin();
        try
        {
            final BoardSettings boardSettings = activeObjects.get(BoardSettings.class, getBoardSettings(boardSettingsBean.boardId).getID());

            boardSettings.setThirdLevelIssueTypeId(null);
            boardSettings.setThirdLevelLinkDirection(null);
            boardSettings.setThirdLevelLinkTypeId(null);
            boardSettings.setThirdLevelProjectId(null);
            boardSettings.setThirdLevelUserId(null);

            boardSettings.save();
            transaction.commit();
            return boardSettings;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public BoardSettings getBoardSettings(Integer boardId) {
        // Returns the first matching row when several share a board id, and null when none match.
        BoardSettings boardSettings[] = activeObjects.find(BoardSettings.class, Query.select().where("BOARD_ID = ?", boardId));

        if(boardSettings.length > 0) {
            return boardSettings[0];
        }

        return null;
    }

    @Override
    public BoardSettings[] getAllBoardSettings() {
        return activeObjects.find(BoardSettings.class);
    }

    @Override
    public BoardSettingsBean toBean(BoardSettings boardSettings) {
        BoardSettingsBean boardSettingsBean = new BoardSettingsBean();
        ThirdLevelBean thirdLevelBean = new ThirdLevelBean();

        boardSettingsBean.boardId = boardSettings.getBoardId();
        boardSettingsBean.createdAt = boardSettings.getCreatedAt();

        thirdLevelBean.issueTypeId = boardSettings.getThirdLevelIssueTypeId();
        thirdLevelBean.linkDirection = boardSettings.getThirdLevelLinkDirection();
        thirdLevelBean.linkTypeId = boardSettings.getThirdLevelLinkTypeId();
        thirdLevelBean.projectId = boardSettings.getThirdLevelProjectId();
        thirdLevelBean.lastUpdatedByUserId = boardSettings.getThirdLevelUserId();

        boardSettingsBean.thirdLevel = thirdLevelBean;

        if(boardSettings.getExtraIssueCardFields() != null) {
            boardSettingsBean.extraIssueCardFields = boardSettings.getExtraIssueCardFields().split(", ");
        }
        else {
            String[] extraIssueCardFields = new String[0];
            boardSettingsBean.extraIssueCardFields = extraIssueCardFields;
        }

        return boardSettingsBean;
    }
}
