/*
 * ActiveObjects entity for one mood score given by a user on a retro.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("RetroMood")
public interface RetroMood extends Entity {

    Date getCreatedAt();
    void setCreatedAt(Date createdAt);

    String getCreatedBy();
    void setCreatedBy(String createdBy);

    /**
     * An Integer column with no range enforced here.
     */
    Integer getMoodValue();
    void setMoodValue(Integer moodValue);

    Retro getRetro();
    void setRetro(Retro retro);
}
