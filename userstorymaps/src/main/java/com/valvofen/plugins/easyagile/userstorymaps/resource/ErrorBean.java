/*
 * Response body for a failed request, with the exception message and its printed stack trace.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorBean {
    /**
     * Package-private, so only resources in this package set it.
     */
    @XmlAttribute
    String message;

    @XmlAttribute
    String stack;
}
