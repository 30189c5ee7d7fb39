// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

public interface FeatureManager {

	boolean isEnabledForUser(ApplicationUser user, String featureKey);

}
