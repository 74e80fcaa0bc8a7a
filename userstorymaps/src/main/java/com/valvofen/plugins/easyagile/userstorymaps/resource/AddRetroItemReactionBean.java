/*
 * Request body for adding an emoji reaction to a retro item. It is valid only when the emoji is
 * non-blank.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

public class AddRetroItemReactionBean {

    @XmlAttribute
    public String emoji;

    /**
     * Null, "" and "   " are all rejected, since StringUtils.isBlank is true for each of them.
     */
    @XmlTransient
    public boolean isValid() {
        return !StringUtils.isBlank(emoji);
    }
}
