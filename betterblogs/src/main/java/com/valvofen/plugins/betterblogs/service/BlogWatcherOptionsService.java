package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.SpaceOptions;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface BlogWatcherOptionsService {

    /**
     * Finds or creates options for a space
     * @param spaceKey
     * @return
     */
    SpaceOptions getOptions(String spaceKey);

    /**
     * Enables or disables opt outs
     * @param spaceKey
     * @param isOptOutDisabled true if opt outs should be disabled, false if they should be enabled
     */
    void setOptOutDisabled(String spaceKey, boolean isOptOutDisabled);

}
