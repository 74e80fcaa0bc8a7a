/*
 * ActiveObjects entity for a named category on a board; its items come from RetroItemCategory join
 * rows.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.schema.Table;

@Table("RetroCategory")
public interface RetroCategory extends Entity {
    String getName();
    void setName(String name);

    Integer getBoardId();
    void setBoardId(Integer boardId);

    @ManyToMany(value=RetroItemCategory.class)
    RetroItem[] getRetroItems();
}
