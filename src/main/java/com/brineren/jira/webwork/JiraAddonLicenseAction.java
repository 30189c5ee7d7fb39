/*
 * Base action that checks the add-on licence through the plugin licence manager, with subclasses
 * giving the add-on's display name. isLicensed is true only when a licence exists and reports no
 * error. getExpirationMessageHtml returns a warning text once expiry is within the warning period,
 * else null.
 */
package com.brineren.jira.webwork;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public abstract class JiraAddonLicenseAction extends JiraWebActionSupport {
	/**
	 * Days before the expiry date at which the warning starts.
	 */
	public final int EVAL_EXPIRY_WARNING_PERIOD_DAYS = 7;
	protected final PluginLicenseManager licenseManager;

	public JiraAddonLicenseAction(PluginLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	public abstract String getAddonName();

	public boolean isLicensed(){
		Option<PluginLicense> license = getLicense();
		if(license.isDefined()){
			PluginLicense pluginLicense = license.get();
			if(!pluginLicense.getError().isDefined()){
				return true;
			}
		}
		return false;
	}

	public Option<PluginLicense> getLicense(){
		return licenseManager.getLicense();
	}

	@Nullable
	public String getExpirationMessageHtml() {
		Option<PluginLicense> licenseOption = getLicense();
		Option<DateTime> expirationOption = licenseOption.get().getExpiryDate();
		// True once the current time is past expiry minus seven days, which includes times after
		// expiry.
		if (expirationOption.isDefined() &&
			(expirationOption.get().minusDays(EVAL_EXPIRY_WARNING_PERIOD_DAYS).isBeforeNow()))
		{
			// Milliseconds from now until expiry; integer division drops part days, e.g. 36 hours
			// left shows 1.
			long millis = expirationOption.get().minus(DateTime.now().toDate().getTime()).toDate().getTime();
			long days = (millis / (1000 * 60 * 60 * 24));
			return getText("plugin.license.custom.eval.expiring", new String[]{Long.toString(days)});
		}
		return null;
	}
}
