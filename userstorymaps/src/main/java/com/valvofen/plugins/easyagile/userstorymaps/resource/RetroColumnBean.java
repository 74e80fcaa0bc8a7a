/*
 * Plain JAXB bean for one retro column. The item read endpoint uses isActionColumn to let items in
 * that column be read without retro permission.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RetroColumnBean {

    @XmlAttribute
    public Integer id;

    @XmlAttribute
    public Integer position;

    @XmlAttribute
    public String name;

    @XmlAttribute
    public String description;

    @XmlAttribute
    public boolean isActionColumn;

    @XmlAttribute
    public boolean isHidden;
}
