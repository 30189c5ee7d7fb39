// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.avatar;

public interface Avatar {

	Long getId();

}
