/*
 * Reads and updates the SpaceOptions row for a space, creating a row with defaults the first time
 * a space is asked for. setOptOutDisabled goes through getOptions, so it also creates the row
 * before changing it.
 */
package com.valvofen.plugins.betterblogs.service;

import com.valvofen.plugins.betterblogs.model.SpaceOptions;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class BlogWatcherOptionsServiceImpl implements BlogWatcherOptionsService {
    @ComponentImport
    private final ActiveObjects ao;

    private static final Logger log = LoggerFactory.getLogger(BlogWatcherOptionsServiceImpl.class);

    @Inject
    public BlogWatcherOptionsServiceImpl(
            ActiveObjects ao
    ) {
        this.ao = ao;
    }

    /**
     * Set opt outs for a space to either enabled or disabled
     * @param spaceKey
     * @param isOptOutDisabled true if opt outs should be disabled, false if they should be enabled
     */
    @Override
    public void setOptOutDisabled(String spaceKey, boolean isOptOutDisabled) {
        SpaceOptions options = getOptions(spaceKey);
        options.setOptOutDisabled(isOptOutDisabled);
        // save() is needed for the changed flag to be written.
        options.save();
    }

    @Override
    public SpaceOptions getOptions(String spaceKey) {
        SpaceOptions spaceOptions = null;
        // Any exception during lookup or creation is logged by its message only. The method then
        // returns null, or the created row if only its save failed.
        try {
            Optional<SpaceOptions> spaceOptionsOptional = getOptionsOptional(spaceKey);
            if (spaceOptionsOptional.isPresent()) {
                return spaceOptionsOptional.get();
            } else {
                // enable by default
                spaceOptions  = ao.create(SpaceOptions.class);
                spaceOptions.setSpaceKey(spaceKey);
                spaceOptions.save();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return spaceOptions;
    }


    private Optional<SpaceOptions> getOptionsOptional(String spaceKey) {
        Optional<SpaceOptions> spaceOptionsOptional = Optional.empty();
        SpaceOptions[] options = ao.find(SpaceOptions.class, Query.select().where("SPACE_KEY = ?", spaceKey));
        // If several rows exist for a space, the first one the query returns is used.
        if(options != null && options.length >= 1) {
            spaceOptionsOptional = Optional.of(options[0]);
        }
        return  spaceOptionsOptional;
    }

}
