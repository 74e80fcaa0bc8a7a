/*
 * Carries one vote as attributes: who cast it and its value. isValidVote accepts a non-blank
 * creator with value 1, 0 or -1. isCreatedByUser compares the creator with a given user key,
 * treating two nulls as equal.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class RetroVoteBean {
    @XmlAttribute
    public String createdBy;

    @XmlAttribute
    public Integer value;

    @XmlTransient
    public boolean isCreatedByUser(String user) {
        return StringUtils.equals(createdBy, user);
    }

    private boolean isValidString(String field) {
        return !StringUtils.isBlank(field);
    }

    @XmlTransient
    public boolean isValidVote() {
        return (isValidString(createdBy) && (value == 1 || value == 0 || value == -1));
    }
}
