/*
 * Upgrades to model version 3 by copying each non-neutral retro vote into a retro item reaction
 * with a "+1" or "-1" emoji. The schema is migrated first so the reaction table exists. All
 * reactions are created inside one Jira transaction that is committed only after every vote has
 * been processed.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao.migrations;

import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroItemReaction;
import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroVote;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M03_RetroEmojiReactions implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(M03_RetroEmojiReactions.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.warn("Easy Agile TeamRhythm AO Upgrade from {} to {} starting", currentVersion,
                getModelVersion().toString());

        MigrationHelper.migrateAllEntities(ao);
        // Find all votes that are not neutral
        Transaction txn = Txn.begin();
        try {
            // Votes with a null or zero value are neutral and produce no reaction.
            Stream.of(ao.find(RetroVote.class)).filter(vote -> vote.getValue() != null && vote.getValue() != 0).forEach(vote -> {
                RetroItemReaction reaction = ao.create(RetroItemReaction.class);
                reaction.setCreatedBy(vote.getCreatedBy());
                // A value of 1 maps to "+1"; any other non-zero value, such as -1 or 2, maps to
                // "-1".
                String emoji = vote.getValue().equals(1) ? "+1" : "-1";
                reaction.setEmoji(emoji);
                reaction.setRetroItem(vote.getRetroItem());
                reaction.save();
            });

            // The completion message is logged only once the commit has succeeded.
            txn.commit();
            log.warn("Easy Agile TeamRhythm AO Upgrade from {} to {} complete", currentVersion,
                    getModelVersion().toString());

        } finally {
            // If an exception stops the loop before commit, the reactions created so far are
            // rolled back; after a successful commit this does nothing.
            txn.finallyRollbackIfNotCommitted();
        }
    }
}
