/*
 * ActiveObjects entity for one comment on a retro item, recording author, time and text.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("RetroItemComment")
public interface RetroItemComment extends Entity {
    String getCreatedBy();
    void setCreatedBy(String createdBy);

    Date getCreatedAt();
    void setCreatedAt(Date createdAt);

    /**
     * UNLIMITED keeps long comment text from being cut at the default string length.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);

    RetroItem getRetroItem();
    void setRetroItem(RetroItem retroItem);
}
