// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

public interface SearchRequestService {

	SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);

}
