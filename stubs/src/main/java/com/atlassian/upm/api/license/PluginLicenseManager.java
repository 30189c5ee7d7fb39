// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

	Option<PluginLicense> getLicense();

}
