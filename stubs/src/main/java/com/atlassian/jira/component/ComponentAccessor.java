// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class ComponentAccessor {

	private static ApplicationProperties applicationProperties;
	private static JiraAuthenticationContext authenticationContext;

	/**
	 * Called by the host when it starts.
	 */
	public static void initialise(ApplicationProperties properties, JiraAuthenticationContext context) {
		applicationProperties = properties;
		authenticationContext = context;
	}

	public static ApplicationProperties getApplicationProperties() {
		return applicationProperties;
	}

	public static JiraAuthenticationContext getJiraAuthenticationContext() {
		return authenticationContext;
	}

}
