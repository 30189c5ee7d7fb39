// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.project.Project;

import java.util.List;

public interface UserProjectHistoryManager {

	List<Project> getProjectHistoryWithPermissionChecks(ProjectAction projectAction, User user);

	Project getCurrentProject(int permission, User user);

}
