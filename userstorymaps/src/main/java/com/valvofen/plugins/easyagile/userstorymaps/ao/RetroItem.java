/*
 * ActiveObjects entity for one card in a retro. It belongs to a Retro, carries votes, comments and
 * reactions in child tables, joins categories through RetroItemCategory, and links to other items
 * through RetroItemToAction.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("RetroItem")
public interface RetroItem extends Entity {

    Integer getSprintId();
    void setSprintId(Integer sprintId);

    Date getCreatedAt();
    void setCreatedAt(Date createdAt);

    String getCreatedBy();
    void setCreatedBy(String createdBy);

    String getAssignee();
    void setAssignee(String assignee);

    /**
     * The column is referenced by its integer ID, not as a RetroColumn relation, so ActiveObjects
     * does not tie the two tables together.
     */
    Integer getColumnId();
    void setColumnId(Integer columnId);

    /**
     * UNLIMITED lets the description exceed the default string length, so long card text is not
     * cut off.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);

    String getRelatedIssueKey();
    void setRelatedIssueKey(String issueKey);

    /**
     * Holds an ActionItemStatus value and may be unset.
     */
    ActionItemStatus getStatus();
    void setStatus(ActionItemStatus status);

    Retro getRetro();
    void setRetro(Retro retro);

    @OneToMany
    RetroVote[] getRetroVotes();

    @OneToMany
    RetroItemComment[] getRetroItemComments();

    @ManyToMany(RetroItemCategory.class)
    RetroCategory[] getRetroCategories();

    /**
     * Self-join through RetroItemToAction: rows whose retroItem is this item yield their
     * actionItem, giving the action items raised from this card.
     */
    @ManyToMany(value=RetroItemToAction.class, through="getActionItem", reverse="getRetroItem")
    RetroItem[] getLinkedActionItems();

    /**
     * The reverse walk: rows whose actionItem is this item yield their retroItem, giving the cards
     * this action item came from.
     */
    @ManyToMany(value=RetroItemToAction.class, through="getRetroItem", reverse="getActionItem")
    RetroItem[] getLinkedRetroItems();

    @OneToMany
    RetroItemReaction[] getReactions();
}
