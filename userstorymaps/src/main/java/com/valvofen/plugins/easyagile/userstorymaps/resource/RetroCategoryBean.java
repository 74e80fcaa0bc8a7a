/*
 * Holds a category's id, name and board. Creating one needs only a name that is not null, empty or
 * whitespace, and id and boardId are not checked.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

public class RetroCategoryBean {

    @XmlAttribute
    public Integer id;

    @XmlAttribute
    public String name;

    @XmlAttribute
    public Integer boardId;

    private boolean isValidString(String field) {
        return !StringUtils.isBlank(field);
    }

    @XmlTransient
    public boolean isValidCreateCategory() {
        return isValidString(name);
    }
}
