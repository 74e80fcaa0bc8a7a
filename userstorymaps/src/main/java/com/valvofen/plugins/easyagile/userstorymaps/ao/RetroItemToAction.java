/*
 * Join row that pairs a retro item with an action item, both of type RetroItem.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("RetroItemToAction")
public interface RetroItemToAction extends Entity {

    RetroItem getRetroItem();
    void setRetroItem(RetroItem retroItem);

    RetroItem getActionItem();
    void setActionItem(RetroItem actionItem);
}
