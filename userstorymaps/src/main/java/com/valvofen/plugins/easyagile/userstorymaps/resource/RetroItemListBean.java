/*
 * Pairs a sprint ID with the item beans found for it. The board-and-sprint endpoint builds one but
 * sends only its results list.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RetroItemListBean {

    public RetroItemListBean() { }

    public RetroItemListBean(Integer sprintId, List<RetroItemBean> results) {
        this.sprintId = sprintId;
        this.results = results;
    }

    @XmlAttribute
    public Integer sprintId;

    @XmlAttribute
    public List<RetroItemBean> results;
}
