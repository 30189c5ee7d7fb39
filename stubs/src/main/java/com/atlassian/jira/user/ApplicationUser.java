// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser {

	String getKey();

	User getDirectoryUser();

}
