// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.web.action;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.component.ComponentAccessor;

import javax.servlet.http.HttpServletRequest;

public class JiraWebActionSupport {

	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	/**
	 * Set by the host for the request that the current thread serves.
	 */
	public static void setHttpRequest(HttpServletRequest httpRequest) {
		request.set(httpRequest);
	}

	public String execute() throws Exception {
		return "success";
	}

	public String getText(String key, Object... parameters) {
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key, parameters);
	}

	public HttpServletRequest getHttpRequest() {
		return request.get();
	}

	public JiraServiceContext getJiraServiceContext() {
		return new JiraServiceContext() {};
	}

}
