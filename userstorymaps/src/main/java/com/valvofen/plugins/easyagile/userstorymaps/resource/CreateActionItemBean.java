/*
 * Request body for creating a retro action item. It holds the target retro and column, the text,
 * and optional assignee, issue key, status and linked item ids.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.ActionItemStatus;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CreateActionItemBean {
    @XmlAttribute(required = true)
    public Integer retroId;

    @XmlAttribute(required = false)
    public Date createdAt;

    @XmlAttribute(required = false)
    public String assignee;

    @XmlAttribute(required = true)
    public Integer columnId;

    @XmlAttribute(required = true)
    public String description;

    @XmlAttribute(required = false)
    public String relatedIssueKey;

    @XmlAttribute(required = false)
    public ActionItemStatus status;

    @XmlAttribute(required = false)
    public Integer[] linkedRetroItems; // IDs of linked retro items

    /**
     * Checks only that columnId and description are non-null. An empty description passes, and
     * retroId is not checked here.
     */
    public boolean isValid() {
        return this.columnId != null && this.description != null;
    }
}
