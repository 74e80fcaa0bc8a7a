/*
 * Request body describing how a third level of issues is linked: issue type, project, last
 * updater, link type and link direction. isValidForCreateThirdLevel accepts either of two shapes
 * checked by the private helpers. One is an issue link, with a non-blank link type and direction
 * "inwardIssue" or "outwardIssue". The other is a parent link, where both link type and direction
 * are the literal "Parent Link". Both shapes also need non-blank issue type, updater and project
 * ids.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class ThirdLevelBean {

    @XmlAttribute
    public String issueTypeId;

    @XmlAttribute
    public String lastUpdatedByUserId;

    @XmlAttribute
    public String linkDirection;

    @XmlAttribute
    public String linkTypeId;

    @XmlAttribute
    public String projectId;

    private boolean isValidLinkDirection(String linkDirection) {
        return Objects.equals(linkDirection, "inwardIssue") || Objects.equals(linkDirection, "outwardIssue");
    }

    private boolean isParentLink(String field) {
        return Objects.equals(field, "Parent Link");
    }

    private boolean isValidString(String field) {
        return !StringUtils.isBlank(field);
    }

    private boolean isValidThirdLevelParentLink() {
        return (isValidString(issueTypeId) &&
                isValidString(lastUpdatedByUserId) &&
                isParentLink(linkDirection) &&
                isParentLink(linkTypeId) &&
                isValidString(projectId));
    }

    private boolean isValidThirdLevelIssueLink() {
        return (isValidString(issueTypeId) &&
                isValidString(lastUpdatedByUserId) &&
                isValidLinkDirection(linkDirection) &&
                isValidString(linkTypeId) &&
                isValidString(projectId));
    }

    @XmlTransient
    public boolean isValidForCreateThirdLevel() {
        // Example: linkTypeId "Parent Link" with linkDirection "outwardIssue" passes through the
        // issue-link shape, since that shape accepts any non-blank link type.
        return isValidThirdLevelIssueLink() || isValidThirdLevelParentLink();
    }
}
