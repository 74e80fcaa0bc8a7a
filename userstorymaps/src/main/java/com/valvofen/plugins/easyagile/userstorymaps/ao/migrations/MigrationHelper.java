/*
 * Runs the ActiveObjects schema migration for the plugin's fourteen entity classes in a single
 * call. Each upgrade task calls it before touching data, so the tables they read and write match
 * the current entity definitions. A new entity class must be added to this list for upgrade tasks
 * to create or update its table.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao.migrations;

import com.valvofen.plugins.easyagile.userstorymaps.ao.BoardSettings;
import com.valvofen.plugins.easyagile.userstorymaps.ao.Retro;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroCategory;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroColumn;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItem;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemCategory;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemComment;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemReaction;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemToAction;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroMood;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroParticipant;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroVote;
import com.valvofen.plugins.easyagile.userstorymaps.ao.View;
import com.valvofen.plugins.easyagile.userstorymaps.ao.ViewFilter;
import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Stateless holder for the static migration step; it is never instantiated.
 */
public class MigrationHelper {

    /**
     * ao.migrate is passed every type at once, so all related tables are brought up to date
     * together.
     */
    public static void migrateAllEntities(ActiveObjects ao) {
        // Migrate every entity type of the plugin
        ao.migrate(
                BoardSettings.class,
                Retro.class,
                RetroCategory.class,
                RetroColumn.class,
                RetroItem.class,
                RetroItemCategory.class,
                RetroItemToAction.class,
                RetroItemComment.class,
                RetroItemReaction.class,
                RetroMood.class,
                RetroParticipant.class,
                RetroVote.class,
                View.class,
                ViewFilter.class
        );
    }
}
