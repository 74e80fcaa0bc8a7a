/*
 * Settings for one board: id, creation time, third-level config and up to three extra card fields.
 * Each update kind is checked by its own rule.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class BoardSettingsBean {
    @XmlAttribute
    public Integer boardId;

    @XmlAttribute
    public Date createdAt;

    @XmlAttribute
    public ThirdLevelBean thirdLevel;

    @XmlAttribute
    public String[] extraIssueCardFields;

    /**
     * Joins the fields with ", ", so ["a","b"] gives "a, b". A null array gives "".
     */
    @XmlTransient
    public String getExtraIssueCardFieldsCSV() {
        if (this.extraIssueCardFields != null) {
            return String.join(", ", this.extraIssueCardFields);
        }
        return "";
    }

    /**
     * Requires a positive board id and a non-null third level that passes its own check.
     */
    @XmlTransient
    public boolean isValidForCreateThirdLevel() {
        boolean hasValidBoardId = this.boardId != null && this.boardId > 0;
        return hasValidBoardId && this.thirdLevel != null && this.thirdLevel.isValidForCreateThirdLevel();
    }

    /**
     * The array must be non-null and have at most three entries. An empty array passes.
     */
    private boolean isValidCardConfiguration() {
        return this.extraIssueCardFields != null && this.extraIssueCardFields.length <= 3;
    }

    @XmlTransient
    public boolean isValidForCreateExtraIssueCardFields() {
        boolean hasValidBoardId = this.boardId != null && this.boardId > 0;
        return hasValidBoardId && this.isValidCardConfiguration();
    }

}
