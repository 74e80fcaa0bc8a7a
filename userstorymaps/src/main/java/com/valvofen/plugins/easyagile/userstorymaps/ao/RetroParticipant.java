/*
 * ActiveObjects entity recording one user taking part in a retro.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("RetroParticipant")
public interface RetroParticipant extends Entity {

    Retro getRetro();
    void setRetro(Retro retro);

    String getUserId();
    void setUserId(String userId);
}
