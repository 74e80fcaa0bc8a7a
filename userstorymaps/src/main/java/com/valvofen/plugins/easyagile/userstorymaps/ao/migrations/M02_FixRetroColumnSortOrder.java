/*
 * Upgrades to model version 2 by making each retro's last column, by position, its action column,
 * named "Action". After the shared schema migration it sorts each retro's columns by position and
 * checks the last one. If that column is flagged as the action column, only its name is set.
 * Otherwise the first flagged column swaps positions with the last column and takes the name
 * "Action". Retros with no flagged column are logged and left unchanged.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao.migrations;

import com.valvofen.plugins.easyagile.userstorymaps.ao.Retro;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M02_FixRetroColumnSortOrder implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(M02_FixRetroColumnSortOrder.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.warn("Easy Agile TeamRhythm AO Upgrade from " + currentVersion + " to " + getModelVersion().toString()
                + " starting");

        MigrationHelper.migrateAllEntities(ao);

        // Find the action column for every retro
        Retro[] retros = ao.find(Retro.class, Query.select());
        for (Retro retro : retros) {
            // A fixed-size list view over the returned array; sorting is allowed because it does
            // not change the size.
            List<RetroColumn> retroColumns = Arrays.asList(retro.getRetroColumns());

            // Ascending by position, so the last element holds the highest position; positions
            // must be non-null for compareTo.
            retroColumns.sort((c1, c2) -> c1.getPosition().compareTo(c2.getPosition()));

            // A retro with no columns has nothing to fix.
            if (retroColumns.isEmpty()) {
                continue;
            }
            RetroColumn lastColumn = retroColumns.get(retroColumns.size() - 1);

            // A retro whose last column is already flagged and named "Action" is skipped entirely.
            if (!(lastColumn.getName().equals("Action") && lastColumn.getIsActionColumn())) {
                if (lastColumn.getIsActionColumn()) {
                    lastColumn.setName("Action");
                    lastColumn.save();
                } else {
                    // Because the list is sorted, this picks the flagged column with the lowest
                    // position.
                    Optional<RetroColumn> optionalActionColumn = retroColumns.stream()
                            .filter(RetroColumn::getIsActionColumn).findFirst();
                    if (optionalActionColumn.isPresent()) {
                        RetroColumn actionColumn = optionalActionColumn.get();


                        // Swap position
                        Integer actionColumnPosition = actionColumn.getPosition();
                        Integer lastColumnPosition = lastColumn.getPosition();
                        lastColumn.setPosition(actionColumnPosition);
                        actionColumn.setPosition(lastColumnPosition);


                        // Swap column names
                        if (!"Action".equals(actionColumn.getName())) {
                            lastColumn.setName(actionColumn.getName());
                            actionColumn.setName("Action");
                        }


                        // Save settings
                        lastColumn.save();
                        actionColumn.save();
                    } else {
                        log.warn("Could not find an action column for retro " + retro.getID());
                    }
                }
            }

        }

        log.warn("Easy Agile TeamRhythm AO Upgrade from " + currentVersion + " to " + getModelVersion().toString()
                + " complete");
    }
}
