// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {

	PropertySet getPropertySet(ApplicationUser user);

}
