// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import javax.servlet.http.HttpServletRequest;

public class JiraHelper {

	private final Project project;

	public JiraHelper(HttpServletRequest request, Project project) {
		this.project = project;
	}

	public Project getProjectObject() {
		return project;
	}

}
