// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {

	String getBaseUrl();

	String getBuildNumber();

}
