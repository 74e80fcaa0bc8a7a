/*
 * One filter of a saved view: a field name, a level from a fixed set, and a JSON value. isValid
 * needs a non-blank field, a listed level, and a value that is a non-empty JSON array of non-null
 * scalars. isEqual matches a stored ViewFilter on field and level only, ignoring the value.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.ViewFilter;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

@XmlRootElement
public class ViewFilterBean {
    /**
     * Matched with List.contains, so the comparison is exact and case-sensitive: "issues" is
     * rejected.
     */
    private static final List<String> validLevels = Arrays.asList("Global", "Issues", "Epics", "ThirdLevel");

    @XmlAttribute
    public String field;

    @XmlAttribute
    public String level;

    @XmlAttribute
    public JsonNode value;

    @XmlTransient
    public boolean isEqual(ViewFilter viewFilter) {
        return StringUtils.equals(field, viewFilter.getField()) && StringUtils.equals(level, viewFilter.getLevel());
    }

    @XmlTransient
    private boolean isValueValid() {
        if (value != null && value.isArray() && value.size() != 0) {
            for (JsonNode element : value) {
                // Example: ["A", 3] passes, while ["A", null] and [[1]] fail here. An object or an
                // empty array already fails at the outer check.
                if (element.isNull() || !element.isValueNode()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @XmlTransient
    public boolean isValid() {
        boolean isLevelValid = level != null && ViewFilterBean.validLevels.contains(level);

        return !StringUtils.isBlank(field) && isLevelValid && isValueValid();
    }
}
