// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public interface SearchRequest {

	Query getQuery();

}
