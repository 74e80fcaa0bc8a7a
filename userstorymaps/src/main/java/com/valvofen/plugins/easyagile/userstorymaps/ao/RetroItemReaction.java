/*
 * ActiveObjects entity for one emoji reaction by a user on a retro item, read through
 * RetroItem.getReactions.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("RetroItemReaction")
public interface RetroItemReaction extends Entity {

    RetroItem getRetroItem();
    void setRetroItem(RetroItem retroItem);

    String getCreatedBy();
    void setCreatedBy(String createdBy);

    String getEmoji();
    void setEmoji(String emoji);
}
