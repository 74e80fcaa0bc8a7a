/*
 * Saved board view: id, board, name, owner data, creation time and filters, with validation for
 * create and update requests. Create requires a positive boardId, a non-blank name of at most 128
 * characters, and 1 to 100 filters that each pass ViewFilterBean.isValid. Update treats name and
 * filters as optional but needs at least one, and checks only those present.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
public class ViewBean {
    @XmlAttribute
    public Integer id;

    @XmlAttribute
    public Integer boardId;

    @XmlAttribute
    public String name;

    @XmlAttribute
    public Boolean isOwner;

    @XmlAttribute
    public String owner;

    @XmlAttribute
    public ViewFilterBean[] filters;

    @XmlAttribute
    public Date createdAt;

    @XmlTransient
    private boolean hasValidFilters() {
        // Example: 101 filters fail, and so do 2 filters where one has an unknown level.
        return filters != null && filters.length > 0 && filters.length <= 100 && Arrays.stream(filters).allMatch(filter -> filter.isValid());
    }

    @XmlTransient
    private boolean hasValidName() {
        return !StringUtils.isBlank(name) && name.length() <= 128;
    }

    @XmlTransient
    public boolean isValidForCreate() {
        boolean hasValidBoardId = (boardId != null && boardId > 0);
        return hasValidBoardId && hasValidName() && hasValidFilters();
    }

    @XmlTransient
    public boolean isValidForUpdate() {
        // Example: a body with name "Sprint" and no filters passes on the name alone. A body with
        // an empty filters array fails, because an empty array counts as present and invalid.
        if (name == null && filters == null) {
            return false;
        } else if (name == null && filters != null) {
            return hasValidFilters();
        } else if (name != null && filters == null) {
            return hasValidName();
        } else {
            return hasValidName() && hasValidFilters();
        }
    }
}
