/*
 * ActiveObjects entity for one column of a retro, ordered by position, with flags for action
 * columns and hidden columns.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("RetroColumn")
public interface RetroColumn extends Entity {

    Integer getPosition();
    void setPosition(Integer position);

    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    /**
     * Boolean wrappers, so either flag can be null as well as true or false.
     */
    Boolean getIsActionColumn();
    void setIsActionColumn(Boolean isActionColumn);

    Boolean getIsHidden();
    void setIsHidden(Boolean isHidden);

    Retro getRetro();
    void setRetro(Retro retro);
}
