// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContext {

	String getBaseUrl();

}
