/*
 * Records one user's mood score for a retro.
 */
package com.valvofen.plugins.easyagile.userstorymaps.resource;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class RetroMoodBean {

    @XmlAttribute
    public Integer moodValue;

    @XmlAttribute
    public String userId;

    private boolean isValidString(String field) {
        return !StringUtils.isBlank(field);
    }

    /**
     * Accepts 0 through 5 inclusive and rejects null. Example: 0 and 5 pass, and -1 and 6 fail.
     */
    private boolean isValidMoodValue(Integer moodValue) {
        return moodValue != null && moodValue >= 0 && moodValue <= 5;
    }

    @XmlTransient
    public boolean isValidRetroMood() {
        // Both a non-blank userId and an in-range value are required.
        return isValidString(userId) && isValidMoodValue(moodValue);
    }
}
