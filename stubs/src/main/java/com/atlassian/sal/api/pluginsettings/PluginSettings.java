// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

	Object get(String key);

	Object put(String key, Object value);

	Object remove(String key);

}
