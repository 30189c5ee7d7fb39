// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.project;

public interface ProjectManager {

	Project getProjectByCurrentKey(String projectKey);

}
