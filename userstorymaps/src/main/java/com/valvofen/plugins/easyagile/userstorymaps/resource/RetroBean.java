/*
 * Carries one retrospective between the REST endpoints and their clients as a JAXB bean whose
 * public fields are serialised as attributes. It holds the retro's settings and arrays of its
 * columns, items, categories and moods. Validation checks layout and template against fixed lists
 * and requires a board, and the named variant also needs a name. shallowCopy copies every field
 * into another bean and shares the arrays.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.RetroStatus;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class RetroBean {

    /**
     * Matched with List.contains, which uses equals, so matching is case-sensitive: "GRID" passes
     * and "grid" fails.
     */
    private static final List<String> validLayouts = Arrays.asList("COLUMNS", "GRID");
    private static final List<String> validTemplates = Arrays.asList("DEFAULT", "SPACE", "RHYTHM", "ROSE");

    @XmlAttribute
    public Integer id;

    @XmlAttribute
    public Integer boardId;

    @XmlAttribute
    public Integer sprintId;

    @XmlAttribute
    public String name;

    @XmlAttribute
    public String start;

    @XmlAttribute
    public String end;

    @XmlAttribute
    public String layout;

    @XmlAttribute
    public String templateId;

    @XmlAttribute
    public RetroStatus status;

    @XmlAttribute
    public RetroColumnBean[] columns;

    @XmlAttribute
    public RetroItemBean[] items;

    @XmlAttribute
    public RetroCategoryBean[] categories;

    @XmlAttribute
    public RetroMoodBean[] moods;

    private boolean isValidString(String field) {
        return !StringUtils.isBlank(field);
    }

    /**
     * A null layout or templateId passes, so either may be left unset, but boardId must be
     * present. Example: layout "ROWS" fails even with a boardId.
     */
    @XmlTransient
    public boolean isValidRetro() {
        return (layout == null || validLayouts.contains(layout)) &&
                (templateId == null || validTemplates.contains(templateId)) &&
                boardId != null;
    }

    @XmlTransient
    public boolean isValidNamedRetro() {
        return isValidRetro() && isValidString(name);
    }

    @XmlTransient
    public RetroBean shallowCopy() {
        return shallowCopy(new RetroBean());
    }

    /**
     * Fills the given bean and returns that same instance. The four arrays are assigned by
     * reference, so changing an element through either bean is seen through both.
     */
    @XmlTransient
    public RetroBean shallowCopy(RetroBean copy) {
        copy.id = this.id;
        copy.boardId = this.boardId;
        copy.sprintId = this.sprintId;
        copy.name = this.name;
        copy.start = this.start;
        copy.end = this.end;
        copy.layout = this.layout;
        copy.templateId = this.templateId;
        copy.status = this.status;
        copy.columns = this.columns;
        copy.items = this.items;
        copy.categories = this.categories;
        copy.moods = this.moods;
        return copy;
    }
}
