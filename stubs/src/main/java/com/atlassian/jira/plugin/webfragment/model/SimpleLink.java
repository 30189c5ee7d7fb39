// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.plugin.webfragment.model;

public interface SimpleLink {

	String getId();

	String getLabel();

	String getTitle();

	String getIconUrl();

	String getUrl();

}
