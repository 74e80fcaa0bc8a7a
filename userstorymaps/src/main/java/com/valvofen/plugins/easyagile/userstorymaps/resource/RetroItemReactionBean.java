/*
 * Serialised form of one reaction on a retro item: its ID, the reacting user and the emoji string.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RetroItemReactionBean {

    @XmlAttribute
    public Integer id;

    @XmlAttribute
    public String createdBy;

    @XmlAttribute
    public String emoji;
}
