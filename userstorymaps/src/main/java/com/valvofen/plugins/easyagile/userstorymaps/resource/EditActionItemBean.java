/*
 * Partial-update body for an action item. Each field is an Optional that starts empty, so an
 * absent field means "leave unchanged".
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import com.valvofen.plugins.easyagile.userstorymaps.ao.ActionItemStatus;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EditActionItemBean {
    @XmlAttribute(required = false)
    public Optional<String> assignee = Optional.empty();

    @XmlAttribute(required = false)
    public Optional<String> description = Optional.empty();

    @XmlAttribute(required = false)
    public Optional<String> relatedIssueKey = Optional.empty();

    @XmlAttribute(required = false)
    public Optional<ActionItemStatus> status = Optional.empty();

    /**
     * A field is null only if something assigns null over its Optional.empty() default. Any single
     * null makes the whole bean invalid, and the endpoint then returns 400.
     */
    public boolean isValid() {
        return this.assignee != null &&
                this.description != null &&
                this.relatedIssueKey != null &&
                this.status != null;
    }
}
