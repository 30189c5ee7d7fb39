// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {

	ApplicationUser getUser();

	I18nHelper getI18nHelper();

}
