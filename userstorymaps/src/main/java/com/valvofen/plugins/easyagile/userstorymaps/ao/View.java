/*
 * ActiveObjects entity for a named, owned view on a board; its filters are the ViewFilter rows
 * whose getView points back here.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("View")
public interface View extends Entity {
    Date getCreatedAt();
    void setCreatedAt(Date createdAt);

    String getName();
    void setName(String name);

    Integer getBoardId();
    void setBoardId(Integer boardId);

    String getOwnerId();
    void setOwnerId(String ownerId);

    @OneToMany
    ViewFilter[] getFilters();
}
