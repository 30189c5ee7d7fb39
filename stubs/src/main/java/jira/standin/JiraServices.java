// Stand-in for Jira: the host's services, kept in memory, that Jira hands to the plug-in's classes.
package jira.standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.core.entity.GenericValue;

public class JiraServices implements com.atlassian.sal.api.ApplicationProperties, ApplicationProperties, UserPropertyManager,
		PluginSettingsFactory, PluginSettings, PluginAccessor, Plugin, PluginInformation, ProjectManager,
		JiraAuthenticationContext, I18nHelper.BeanFactory, UserManager, UserProjectHistoryManager, FeatureManager,
		VelocityRequestContextFactory, VelocityRequestContext, SearchRequestService, FieldVisibilityManager, PluginLicenseManager {

	private final Properties data;
	private final String pluginKey;
	private final String pluginVersion;
	private final I18nHelper i18n;
	private final List<String> features;
	private final Map<String, Account> users = new LinkedHashMap<String, Account>();
	private final Map<String, Project> projects = new LinkedHashMap<String, Project>();
	private final Map<String, String> jiraTexts = new ConcurrentHashMap<String, String>();
	private final Map<String, Object> globalSettings = new ConcurrentHashMap<String, Object>();
	private final Map<String, PropertySet> userProperties = new ConcurrentHashMap<String, PropertySet>();
	private final Map<String, LinkedList<Project>> history = new ConcurrentHashMap<String, LinkedList<Project>>();
	private final ThreadLocal<ApplicationUser> signedIn = new ThreadLocal<ApplicationUser>();
	private volatile String baseUrl;
	private volatile PluginLicense license;

	/**
	 * @param data the users, projects, saved filters, build number and feature flags
	 * @param texts the plug-in's i18n texts
	 */
	public JiraServices(Properties data, String pluginKey, String pluginVersion, Properties texts) {
		this.data = data;
		this.pluginKey = pluginKey;
		this.pluginVersion = pluginVersion;
		texts.setProperty("tooltip.browseproject.specified", "Browse the project {0}");
		i18n = (key, parameters) -> texts.containsKey(key) ? MessageFormat.format(texts.getProperty(key), parameters) : key;
		for (String name : list("users")) {
			users.put(name, new Account(name));
		}
		features = list("features");
		long id = 10000;
		for (String key : list("projects")) {
			String avatar = data.getProperty("project." + key + ".avatar");
			projects.put(key, new StandInProject(id++, key, data.getProperty("project." + key + ".name", key),
					avatar == null ? null : Long.valueOf(avatar)));
		}
	}

	private List<String> list(String property) {
		List<String> values = new ArrayList<String>();
		for (String value : data.getProperty(property, "").split(",")) {
			if (!value.trim().isEmpty()) {
				values.add(value.trim());
			}
		}
		return values;
	}

	/**
	 * Runs the current thread as the named user, or as the first user when no such user exists.
	 */
	public void signIn(String userName) {
		ApplicationUser user = userName == null ? null : users.get(userName);
		signedIn.set(user != null ? user : users.values().iterator().next());
	}

	/**
	 * Records the project as the one the signed-in user browsed last.
	 */
	public synchronized void browse(Project project) {
		String name = getUser().getDirectoryUser().getName();
		LinkedList<Project> browsed = history.get(name);
		if (browsed == null) {
			history.put(name, browsed = new LinkedList<Project>());
		}
		browsed.remove(project);
		browsed.addFirst(project);
	}

	/**
	 * Only a caller's own call sets a licence; without one the plug-in is unlicensed.
	 */
	public void setLicense(PluginLicense license) {
		this.license = license;
	}

	void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getBuildNumber() {
		// Without a build.number setting this gives a fixed build, where Jira reports its own.
		return data.getProperty("build.number", "72002");
	}

	public String getText(String key) {
		return jiraTexts.get(key);
	}

	public void setText(String key, String value) {
		jiraTexts.put(key, value);
	}

	public PropertySet getPropertySet(ApplicationUser user) {
		PropertySet properties = userProperties.get(user.getKey());
		if (properties == null) {
			MemoryPropertySet memory = new MemoryPropertySet();
			memory.init(null, null);
			userProperties.put(user.getKey(), properties = memory);
		}
		return properties;
	}

	public PluginSettings createGlobalSettings() {
		return this;
	}

	public Object get(String key) {
		return globalSettings.get(key);
	}

	public Object put(String key, Object value) {
		return globalSettings.put(key, value);
	}

	public Object remove(String key) {
		return globalSettings.remove(key);
	}

	public Plugin getPlugin(String key) {
		return pluginKey.equals(key) ? this : null;
	}

	public PluginInformation getPluginInformation() {
		return this;
	}

	public String getVersion() {
		return pluginVersion;
	}

	public Project getProjectByCurrentKey(String projectKey) {
		return projects.get(projectKey);
	}

	public ApplicationUser getUser() {
		return signedIn.get();
	}

	public I18nHelper getI18nHelper() {
		return i18n;
	}

	/**
	 * Ignores the user and gives one shared helper, where Jira's BeanFactory gives a helper in
	 * that user's locale.
	 */
	public I18nHelper getInstance(ApplicationUser user) {
		return i18n;
	}

	public ApplicationUser getUserByName(String userName) {
		return users.get(userName);
	}

	/**
	 * Every user may view every project, so the history is returned whole, newest first; an anonymous (null) user has none.
	 */
	public synchronized List<Project> getProjectHistoryWithPermissionChecks(ProjectAction projectAction, User user) {
		LinkedList<Project> browsed = user == null ? null : history.get(user.getName());
		return browsed == null ? new ArrayList<Project>() : new ArrayList<Project>(browsed);
	}

	/**
	 * Ignores the permission and gives the last browsed project; Jira's UserProjectHistoryManager
	 * gives only a project the user holds that permission for.
	 */
	public synchronized Project getCurrentProject(int permission, User user) {
		LinkedList<Project> browsed = history.get(user.getName());
		return browsed == null ? null : browsed.peekFirst();
	}

	/**
	 * Ignores the user, so a flag listed under features is on for everyone; Jira's FeatureManager
	 * also weighs features enabled for that user.
	 */
	public boolean isEnabledForUser(ApplicationUser user, String featureKey) {
		return features.contains(featureKey);
	}

	public VelocityRequestContext getJiraVelocityRequestContext() {
		return this;
	}

	public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
		final String jql = data.getProperty("filter." + filterId);
		return jql == null ? null : () -> () -> jql;
	}

	public Option<PluginLicense> getLicense() {
		return license == null ? Option.<PluginLicense>none() : Option.some(license);
	}

	static class Account implements ApplicationUser, User {

		private final String name;

		Account(String name) {
			this.name = name;
		}

		public String getKey() {
			return name;
		}

		public String getName() {
			return name;
		}

		public User getDirectoryUser() {
			return this;
		}
	}

	static class StandInProject implements Project {

		private final Long id;
		private final String key;
		private final String name;
		private final GenericValue genericValue = new GenericValue();

		StandInProject(Long id, String key, String name, Long avatarId) {
			this.id = id;
			this.key = key;
			this.name = name;
			genericValue.put("avatar", avatarId);
		}

		public Long getId() {
			return id;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public com.atlassian.jira.avatar.Avatar getAvatar() {
			return () -> genericValue.getLong("avatar");
		}

		public GenericValue getGenericValue() {
			return genericValue;
		}
	}

}
