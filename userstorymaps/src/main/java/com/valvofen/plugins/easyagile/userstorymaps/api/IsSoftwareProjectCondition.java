package com.valvofen.plugins.easyagile.userstorymaps.api;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 *	Checks if this project is a software project
 */
public class IsSoftwareProjectCondition implements Condition {
	@ComponentImport
	private final EasyAgileService easyAgileService;

	/**
	 * The service is passed in by the plugin framework.
	 */
	public IsSoftwareProjectCondition(EasyAgileService easyAgileService) {
        this.easyAgileService = easyAgileService;
    }

	public void init(Map<String, String> config) throws PluginParseException {
	
	}
    
	/**
	 * Returns true if "projectKey" exists in the context parameters and the projectKey passed to us is
	 * a software project.
	 */    
    public boolean shouldDisplay(Map<String, Object> context) {
    	// False when no project key is in the context, so the item stays hidden.
    	boolean isSoftwareProject = false;
	
    	if (context.containsKey("projectKey")) {
    	    // The key is cast without a check; a value of another type throws ClassCastException.
    	    isSoftwareProject = easyAgileService.isSoftwareProject((String)context.get("projectKey"));
		}
		return isSoftwareProject;
    }
}
