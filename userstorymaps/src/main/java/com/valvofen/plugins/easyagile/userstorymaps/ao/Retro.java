/*
 * ActiveObjects entity for one retrospective on a board and sprint. Its items, columns, moods and
 * participants live in their own tables and point back here through their getRetro, which fills
 * the one-to-many arrays below.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import java.util.Date;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("Retro")
public interface Retro extends Entity {
    Integer getBoardId();
    void setBoardId(Integer boardId);

    Integer getSprintId();
    void setSprintId(Integer sprintId);

    String getName();
    void setName(String name);

    /**
     * Start and end are stored as strings, not dates, so their format is whatever the caller
     * writes.
     */
    String getStart();
    void setStart(String start);

    String getEnd();
    void setEnd(String end);

    Date getCreatedAt();
    void setCreatedAt(Date createdAt);

    String getLayout();
    void setLayout(String layout);

    String getTemplateId();
    void setTemplateId(String templateId);

    /**
     * Marked nullable, so rows may have no status and callers must handle null as well as OPEN and
     * CLOSED.
     */
    @Nullable
    RetroStatus getRetroStatus();
    void setRetroStatus(RetroStatus status);

    @OneToMany
    RetroItem[] getRetroItems();

    @OneToMany
    RetroColumn[] getRetroColumns();

    @OneToMany
    RetroMood[] getRetroMoods();

    @OneToMany
    RetroParticipant[] getRetroParticipants();
}
