/*
 * Adds four extra retro categories, "Process", "Development", "Tools" and "Roles", to each board
 * that already has at least one category, as the ActiveObjects upgrade to model version 1. upgrade
 * first brings every entity table up to date through MigrationHelper, then reads all existing
 * categories and creates the extra set once per distinct board id.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao.migrations;

import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroCategory;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M01_ExtraRetroCategories implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(M01_ExtraRetroCategories.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    /**
     * Created in this order for each board, so a board gains exactly four rows per run.
     */
    final String[] extraRetroCategories = { "Process", "Development", "Tools", "Roles" };

    private void createRetroCategory(ActiveObjects ao, Integer boardId, String categoryName) {
        final RetroCategory retroCategory = ao.create(RetroCategory.class);

        retroCategory.setBoardId(boardId);
        retroCategory.setName(categoryName);
        retroCategory.save();
    }

    private void addRetroCategories(ActiveObjects ao) {
        ArrayList<Integer> finishedBoardIds = new ArrayList<Integer>();

        // The array is read before any category is created, so the rows added below are never
        // visited by this loop.
        final RetroCategory[] retroCategories = ao.find(RetroCategory.class);
        for (RetroCategory retroCategory : retroCategories) {
            final Integer boardId = retroCategory.getBoardId();

            // Linear search of the boards already handled; equals compares Integer values, not
            // references. Example: existing categories on boards 7, 7 and 9 produce eight new
            // rows, four for board 7 and four for board 9.
            final boolean alreadyDone = Arrays.stream(finishedBoardIds.toArray()).anyMatch(boardId::equals);
            if (!alreadyDone) {
                finishedBoardIds.add(boardId);
                for (String categoryName : extraRetroCategories) {
                    createRetroCategory(ao, boardId, categoryName);
                }
            }
        }
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.warn("Easy Agile TeamRhythm AO Upgrade from " + currentVersion + " to " + getModelVersion().toString()
                + " starting");

        // Tables must match the current entity definitions before categories are created in them.
        MigrationHelper.migrateAllEntities(ao);
        addRetroCategories(ao);

        log.warn("Easy Agile TeamRhythm AO Upgrade from " + currentVersion + " to " + getModelVersion().toString()
                + " complete");
    }
}
