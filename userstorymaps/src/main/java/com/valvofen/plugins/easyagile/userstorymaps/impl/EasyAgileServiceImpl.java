/*
 * Builds the story map page data for the current request and decides whether a project is a
 * software project. getEasyAgileStoryMapsData combines license details, the remote user, the
 * project key from the request URI, the rapidView parameter, installed plugin versions and several
 * system properties into one model. isSoftwareProject reads the project type reflectively and
 * falls back to a request-based check. The only shared state is the injected host components; both
 * paths read ExecutingHttpRequest, so they assume a current HTTP request.
 */
package com.valvofen.plugins.easyagile.userstorymaps.impl;

import com.valvofen.plugins.easyagile.userstorymaps.EasyAgileStoryMapsDataModel;
import com.valvofen.plugins.easyagile.userstorymaps.api.EasyAgileService;
import com.valvofen.plugins.easyagile.userstorymaps.license.LicenseConditionType;
import com.valvofen.plugins.easyagile.userstorymaps.license.LicenseDetailsModel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

/**
 * Provides the story map page data, license details and project type checks.
 */
@Named("easyAgileService")
public class EasyAgileServiceImpl implements EasyAgileService {
	/**
	 * Host components set once in the constructor and only read afterwards.
	 */
	@ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private final HostLicenseInformation hostLicenseInformation;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final ProjectManager projectManager;
    @ComponentImport
    private final PluginAccessor pluginAccessor;
    
    @Inject
    public EasyAgileServiceImpl(PluginLicenseManager pluginLicenseManager, HostLicenseInformation hostLicenseInformation, UserManager userManager, ProjectManager projectManager, PluginAccessor pluginAccessor) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.hostLicenseInformation = hostLicenseInformation;
        this.userManager = userManager;
        this.projectManager = projectManager;
        this.pluginAccessor = pluginAccessor;
    }   

    @Override
    public EasyAgileStoryMapsDataModel getEasyAgileStoryMapsData() {
    	EasyAgileStoryMapsDataModel easyAgileStoryMapsDataModel = new EasyAgileStoryMapsDataModel();
    	easyAgileStoryMapsDataModel.setLicenseDetailsModel(getLicenseDetails());

		// Add user data
		UserProfile remoteUser = userManager.getRemoteUser();
		// An anonymous request leaves the name, email and full name unset.
		if (remoteUser != null) {
			easyAgileStoryMapsDataModel.setUserName(remoteUser.getUsername());
			easyAgileStoryMapsDataModel.setUserEmail(remoteUser.getEmail());
			easyAgileStoryMapsDataModel.setFullName(remoteUser.getFullName());
		}
		UserKey userKey = userManager.getRemoteUserKey();
		if (userKey != null) {
			easyAgileStoryMapsDataModel.setUserKey(userKey.getStringValue());
		}	

		HttpServletRequest request = ExecutingHttpRequest.get();
		String projectKey;
		// The project key is the last path segment of the URI. For example,
		// "/jira/secure/StoryMap/ABC" gives "ABC", and the query string is not part of the URI.
		projectKey = request.getRequestURI().substring(request.getRequestURI().lastIndexOf('/') + 1);		
		easyAgileStoryMapsDataModel.setProjectKey(projectKey);

		// Null when the request has no rapidView parameter.
		String rapidViewId = request.getParameter("rapidView");
		easyAgileStoryMapsDataModel.setRapidViewId(rapidViewId);
   
        // Both plugins must be installed, because the lookup result is dereferenced directly.
        easyAgileStoryMapsDataModel.setJiraSoftwareVersion(pluginAccessor.getPlugin("com.pyxis.greenhopper.jira").getPluginInformation().getVersion());
        easyAgileStoryMapsDataModel.setPluginVersion(pluginAccessor.getPlugin("com.kretar.jira.plugin.user-story-map").getPluginInformation().getVersion());

		// Check the environment the plugin is running in
        Boolean isDevMode = false; 
		try {
			// Any value of the property, even an empty one, turns on development mode; a
			// SecurityException from the lookup leaves it off.
			isDevMode = System.getProperty("valvofen.dev.mode") != null;
		} catch (Exception e) {
			System.out.println("An error occurred retrieving development mode status");
		}
        easyAgileStoryMapsDataModel.setEnvironment(isDevMode ? "development" : "production");

        // Number of header lines the web resource manager adds, more when try/catch wrapping is on
        int wrmHeaderLines;
        try {
			// Boolean.getBoolean is true only when the property equals "true", ignoring case,
			// which gives 4 header lines; otherwise the value is 2.
			wrmHeaderLines = Boolean.getBoolean("plugin.webresource.javascript.try.catch.wrapping") ? 4 : 2; 
		} catch (Exception e) {
			System.out.println("An error occurred retrieving web resource manager try/catch wrapping property");
            wrmHeaderLines = 2;
		}

		easyAgileStoryMapsDataModel.setWrmHeaderLines(wrmHeaderLines);

		try {
			String analyticsUrl = System.getProperty("valvofen.analytics.url");
			// When the property is absent, the model's analytics endpoint is left unset.
			if (analyticsUrl != null) {
				easyAgileStoryMapsDataModel.setAnalyticsEndpoint(analyticsUrl);
			}
		} catch (Exception e) {
			System.out.println("An error occurred retrieving analytics url value");
		}

        return easyAgileStoryMapsDataModel;
    }
    
    @Override
    public boolean isSoftwareProject(String projectKey) {
        boolean isSoftwareProject;
      
        Project project = projectManager.getProjectByCurrentKey(projectKey);
        
        try {
            // getProjectTypeKey is looked up reflectively. If the class or method is missing, or
            // the call fails, the catches below use the request heuristic instead.
            Object projectType = Class.forName("com.atlassian.jira.project.Project").getDeclaredMethod("getProjectTypeKey").invoke(project);
            // Matches the string form of the type key, so any other type, such as a business
            // project, gives false.
            isSoftwareProject = projectType.toString().equals("ProjectTypeKey{key='software'}");

        }
        catch (ClassNotFoundException cnf) {
            isSoftwareProject = isPoorMansSoftwareProject();
        }
        catch (NoSuchMethodException nsme) {
             isSoftwareProject = isPoorMansSoftwareProject();
        } catch (InvocationTargetException ite) {
             isSoftwareProject = isPoorMansSoftwareProject();
        } catch (IllegalAccessException iae) {
            isSoftwareProject = isPoorMansSoftwareProject();
        }

        return isSoftwareProject;
    }

    private boolean isPoorMansSoftwareProject() {
        boolean isSoftwareProject;
        HttpServletRequest request = ExecutingHttpRequest.get();
        // We check if we're on the release page or the rapid view id exists
        // If that's true than the project is a software project
        isSoftwareProject = (request.getParameter("rapidView") != null || (request.getQueryString() != null && request.getQueryString().endsWith(":release-page")));
        return isSoftwareProject;
    }



    private boolean evaluateLicense(LicenseConditionType licenseCondition){
        boolean licenseAccepted = false;
        // Only the LICENSED case is handled; any other condition leaves the result false.
        switch (licenseCondition) {
        	case LICENSED:
                Option<PluginLicense> license =  pluginLicenseManager.getLicense();
                // True only when a license is installed and it reports itself as valid.
                licenseAccepted =  (license.isDefined() && license.get().isValid());
                break;
        }          
        return licenseAccepted;
    }	

    private LicenseDetailsModel getLicenseDetails(){
            LicenseDetailsModel licenseDetailsModel = new LicenseDetailsModel();
            // The host SEN falls back to placeholder text when the host has none.
            licenseDetailsModel.setHostSen((String) hostLicenseInformation.hostSen().getOrElse("No host SEN"));
            licenseDetailsModel.setActive(evaluateLicense(LicenseConditionType.LICENSED));
            // Without a plugin license, only the host SEN and the active flag are filled in.
            if (pluginLicenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
                licenseDetailsModel.setSupportEntitlementNumber((String) pluginLicense.getSupportEntitlementNumber().getOrElse("No Plugin SEN"));
                
                licenseDetailsModel.setPluginKey("com.kretar.jira.plugin.user-story-map");
                licenseDetailsModel.setPluginVersion(pluginAccessor.getPlugin("com.kretar.jira.plugin.user-story-map").getPluginInformation().getVersion());
                licenseDetailsModel.setType(pluginLicense.getLicenseType());
                licenseDetailsModel.setEvaluation(pluginLicense.isEvaluation());
                licenseDetailsModel.setIsDataCenter(pluginLicense.isDataCenter());

            }
            return licenseDetailsModel;      
    }
}
