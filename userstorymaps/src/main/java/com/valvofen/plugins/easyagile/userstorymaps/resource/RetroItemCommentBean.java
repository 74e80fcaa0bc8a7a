/*
 * Holds one comment on a retro item. isValidCreateComment needs a non-blank description and
 * accepts a createdBy that is null, as left for anonymous comments, or non-blank, so an empty or
 * whitespace author is rejected.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class RetroItemCommentBean {

    @XmlAttribute
    public Integer id;

    @XmlAttribute
    public String createdBy;

    @XmlAttribute
    public String createdAt;

    @XmlAttribute
    public String description;

    @XmlAttribute
    public Boolean anonymous;

    private boolean isValidString(String field) {
        return !StringUtils.isBlank(field);
    }

    @XmlTransient
    public boolean isValidCreateComment() {
        return isValidString(this.description) && (isValidString(this.createdBy) || this.createdBy == null);
    }
}
