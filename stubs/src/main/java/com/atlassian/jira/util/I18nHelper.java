// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

public interface I18nHelper {

	String getText(String key, Object... parameters);

	interface BeanFactory {

		I18nHelper getInstance(ApplicationUser user);

	}

}
