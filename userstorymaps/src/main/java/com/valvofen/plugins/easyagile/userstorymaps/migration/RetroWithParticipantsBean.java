/*
 * A retrospective bean extended with its participant list, so that each retro exports together
 * with the people who took part in it.
 */
package com.valvofen.plugins.easyagile.userstorymaps.migration;

import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroParticipantBean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RetroWithParticipantsBean extends RetroBean {
    /**
     * Filled by id from the participants service during export.
     */
    @XmlAttribute
    public RetroParticipantBean[] participants;

}
