/*
 * Contract for checking a project's type and building the story map page data.
 */
package com.valvofen.plugins.easyagile.userstorymaps.api;

import com.valvofen.plugins.easyagile.userstorymaps.EasyAgileStoryMapsDataModel;

public interface EasyAgileService {
	public boolean isSoftwareProject(String projectKey);
	
	public EasyAgileStoryMapsDataModel getEasyAgileStoryMapsData();	
}
