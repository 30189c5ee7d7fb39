// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.plugin.webresource;

public enum UrlMode {

	ABSOLUTE

}
