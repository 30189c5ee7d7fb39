// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

	String getText(String key);

	void setText(String key, String value);

}
