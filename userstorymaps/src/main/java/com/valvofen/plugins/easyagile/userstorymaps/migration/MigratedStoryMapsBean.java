/*
 * Root object of the app-data export: board settings, views, retrospectives with their
 * participants, and retro categories. The migration listener fills it and Gson writes it out as
 * JSON.
 */
package com.valvofen.plugins.easyagile.userstorymaps.migration;

import com.valvofen.plugins.easyagile.userstorymaps.resource.BoardSettingsBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.RetroCategoryBean;
import com.valvofen.plugins.easyagile.userstorymaps.resource.ViewBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MigratedStoryMapsBean {

    @XmlAttribute
    public List<BoardSettingsBean> boardSettings;

    @XmlAttribute
    public List<ViewBean> views;

    @XmlAttribute
    public List<RetroWithParticipantsBean> retrospectives;

    /**
     * This field has no JAXB annotation, but Gson still writes it, because Gson serializes every
     * non-transient field.
     */
    public List<RetroCategoryBean> retroCategories;
}
