// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.bc.project;

public enum ProjectAction {

	VIEW_ISSUES

}
