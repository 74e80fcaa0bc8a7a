/*
 * Names a retro participant by user ID. isValid rejects a userId that is null, empty or only
 * whitespace.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class RetroParticipantBean {

    @XmlAttribute
    public String userId;

    @XmlTransient
    public boolean isValid() {
        return !StringUtils.isBlank(userId);
    }

}
