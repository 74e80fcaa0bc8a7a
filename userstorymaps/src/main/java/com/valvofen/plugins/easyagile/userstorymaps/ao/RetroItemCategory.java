/*
 * Join row linking one retro item to one category; RetroItem and RetroCategory read their
 * many-to-many arrays from these rows.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("RetroItemCategory")
public interface RetroItemCategory extends Entity {
    void setRetroItem(RetroItem retroItem);
    RetroItem getRetroItem();

    void setRetroCategory(RetroCategory retroCategory);
    RetroCategory getRetroCategory();
}
