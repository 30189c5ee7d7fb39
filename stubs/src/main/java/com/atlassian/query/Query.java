// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.query;

public interface Query {

	String getQueryString();

}
