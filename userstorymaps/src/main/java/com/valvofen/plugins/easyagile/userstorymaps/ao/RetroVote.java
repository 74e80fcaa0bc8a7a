/*
 * ActiveObjects entity for one user's vote on a retro item, carrying an unconstrained integer
 * value.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("RetroVote")
public interface RetroVote extends Entity {

    String getCreatedBy();
    void setCreatedBy(String createdBy);

    Integer getValue();
    void setValue(Integer value);

    RetroItem getRetroItem();
    void setRetroItem(RetroItem retroItem);
}
