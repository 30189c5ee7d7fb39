// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {

}
