/*
 * Represents one retro item as sent and returned by the item endpoints: its retro and column,
 * author, text, status, anonymity flag, and arrays of votes, comments, categories, reactions and
 * linked item IDs. isValidRetroItem is the check applied before an item is created.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.ActionItemStatus;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class RetroItemBean {

    public RetroItemBean() { }

    @XmlAttribute
    public Integer id;

    @XmlAttribute
    public Integer retroId;

    @XmlAttribute
    public Date createdAt;

    @XmlAttribute
    public String createdBy;

    @XmlAttribute
    public String assignee;

    @XmlAttribute
    public Integer columnId;

    @XmlAttribute
    public String description;

    @XmlAttribute
    public String relatedIssueKey;

    @XmlAttribute
    public ActionItemStatus status;

    @XmlAttribute
    public Boolean anonymous;

    @XmlAttribute
    public RetroVoteBean[] votes;

    @XmlAttribute
    public RetroItemCommentBean[] comments;

    @XmlAttribute
    public RetroCategoryBean[] categories;

    @XmlAttribute
    public RetroItemReactionBean[] reactions;

    @XmlAttribute
    public Integer[] linkedRetroItems;

    private boolean isValidString(String field) {
        return !StringUtils.isBlank(field);
    }

    /**
     * Needs a non-blank description and both columnId and retroId. createdBy may be null, as
     * happens for an anonymous item, but it may not be blank. Example: createdBy "" or "  " fails
     * and null passes.
     */
    @XmlTransient
    public boolean isValidRetroItem() {
        return isValidString(this.description)
                && this.columnId != null
                && this.retroId != null
                && (isValidString(this.createdBy) || this.createdBy == null);
    }
}
