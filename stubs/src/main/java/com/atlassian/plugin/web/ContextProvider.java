// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface ContextProvider {

	void init(Map<String, String> params) throws PluginParseException;

	Map<String, Object> getContextMap(Map<String, Object> context);

}
