/*
 * ActiveObjects entity holding per-board settings for third-level issues and extra issue card
 * fields in the BoardSettings table.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("BoardSettings")
public interface BoardSettings extends Entity {
    /**
     * A plain Integer column with no uniqueness or relation declared, so lookups by board must
     * match on this value.
     */
    Integer getBoardId();
    void setBoardId(Integer boardId);

    Date getCreatedAt();
    void setCreatedAt(Date createdAt);

    /**
     * The third-level IDs, link direction and user are kept as free strings; nothing here checks
     * that they name real issue types, links, projects or users.
     */
    String getThirdLevelIssueTypeId();
    void setThirdLevelIssueTypeId(String thirdLevelIssueTypeId);

    String getThirdLevelLinkDirection();
    void setThirdLevelLinkDirection(String linkDirection);

    String getThirdLevelLinkTypeId();
    void setThirdLevelLinkTypeId(String thirdLevelLinkTypeId);

    String getThirdLevelProjectId();
    void setThirdLevelProjectId(String thirdLevelProjectId);

    String getThirdLevelUserId();
    void setThirdLevelUserId(String thirdLevelUserId);

    /**
     * Without a StringLength annotation this column gets ActiveObjects' default bounded string
     * length.
     */
    String getExtraIssueCardFields();
    void setExtraIssueCardFields(String extraIssueCardFields);
}
