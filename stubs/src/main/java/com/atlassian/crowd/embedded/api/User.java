// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface User {

	String getName();

}
