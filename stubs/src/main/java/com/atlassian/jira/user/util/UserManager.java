// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {

	ApplicationUser getUserByName(String userName);

}
