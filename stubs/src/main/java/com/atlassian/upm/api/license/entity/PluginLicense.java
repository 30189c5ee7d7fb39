// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {

	Option<String> getError();

	Option<DateTime> getExpiryDate();

}
