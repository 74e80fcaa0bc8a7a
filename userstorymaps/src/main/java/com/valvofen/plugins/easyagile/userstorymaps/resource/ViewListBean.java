/*
 * Response wrapper pairing a board id with its list of view beans. The no-argument constructor
 * lets the binding layer create instances, and the two-argument one fills both fields.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ViewListBean {
    @XmlAttribute
    public Integer boardId;

    @XmlAttribute
    public List<ViewBean> results;

    public ViewListBean() {

    }

    public ViewListBean(Integer boardId, List<ViewBean> results) {
        this.boardId = boardId;
        this.results = results;
    }
}
