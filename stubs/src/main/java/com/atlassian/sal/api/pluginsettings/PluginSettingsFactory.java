// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

	PluginSettings createGlobalSettings();

}
