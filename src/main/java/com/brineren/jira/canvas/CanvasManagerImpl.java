/*
 * Builds the JSON that describes a canvas for the logged-in user and persists the data it draws
 * on. makeCanvas calls createCanvas, which gathers the project, an optional loaded board, the
 * user's boards from CanvasBoardManager, the user's preferences and the global config into a
 * Canvas, and then serialises it. Preferences are JSON text in each user's property set under
 * PROPERTIES_KEY; the config is JSON text in Jira's application properties under CONFIG_KEY. Read
 * and write failures are logged and become null results or no-ops.
 */
package com.brineren.jira.canvas;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.brineren.jira.canvas.model.Canvas;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class CanvasManagerImpl implements CanvasManager {
	
	private final static Logger log = Logger.getLogger(CanvasManagerImpl.class);

	public static final String PROPERTIES_KEY = "canvas.properties";
	public static final String CONFIG_KEY = "canvas.config";
	public static final String SCHEMA_KEY = "canvas.schema";

	public static final String CANVAS_PLUGIN_KEY = "com.brineren.jira.canvas";
	
	private final ApplicationProperties applicationProperties;
	private final ProjectManager projectManager;
	private final CanvasBoardManager canvasBoardManager;
	private final I18nHelper i18nHelper;
	private final UserPropertyManager userPropertyManager;
	private final JiraAuthenticationContext authenticationContext;
	private final PluginAccessor pluginAccessor;

	private final String canvasAddonVersion;
	
	/**
	 * Configured like the board manager's mapper: JAXB annotations are honoured and null
	 * properties are not written.
	 */
	private ObjectMapper mapper;
	

	public CanvasManagerImpl(ApplicationProperties applicationProperties, ProjectManager projectManager, CanvasBoardManager canvasBoardManager, I18nHelper i18nHelper, UserPropertyManager userPropertyManager, JiraAuthenticationContext authenticationContext, PluginAccessor pluginAccessor) {
		this.applicationProperties = applicationProperties;
		this.projectManager = projectManager;
		this.canvasBoardManager = canvasBoardManager;
		this.i18nHelper = i18nHelper;
		this.userPropertyManager = userPropertyManager;
		this.authenticationContext = authenticationContext;
		this.pluginAccessor = pluginAccessor;
		
		mapper = new ObjectMapper();
		AnnotationIntrospector introspector = new JaxbAnnotationIntrospector();
		mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
		mapper.getSerializationConfig().set(SerializationConfig.Feature.WRITE_NULL_PROPERTIES, false);
		mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
		
		// The version is read once, at construction; if getPlugin returns null, the constructor
		// fails with a NullPointerException.
		Plugin canvasPlugin = pluginAccessor.getPlugin(CANVAS_PLUGIN_KEY);
		this.canvasAddonVersion = canvasPlugin.getPluginInformation().getVersion();
		
	}
	
	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasManager#makeCanvas(java.util.Map)
	 */
	@Override
	public String makeCanvas(Map<String, String> parameters) {
		Canvas canvas = createCanvas(parameters);
		StringWriter json = new StringWriter();
		try {
			// With no logged-in user createCanvas returns null, and the mapper writes the JSON
			// literal null.
			mapper.writeValue(json, canvas);
			return CanvasBoardUtil.sanitiseCanvas(json.toString());
		} catch (IOException e) {
			log.error("", e);
		}
		// Reached only when serialisation throws, so callers get null instead of an exception.
		return null;
	}
	
	private Canvas createCanvas(Map<String, String> parameters) {
		String projectKey = parameters.get("projectKey");
		
		ApplicationUser user = authenticationContext.getUser();

		if (user == null) {
			return null;
		}

		// Stays null when no projectKey is given or no project has that current key.
		String projectName = null;

		if (projectKey != null) {
			Project project = projectManager.getProjectByCurrentKey(projectKey);
			if (project != null) {
				projectName = project.getName();
			}
		}
		
		// The base URL comes from SAL ApplicationProperties; config storage below uses Jira's own
		// ApplicationProperties type instead.
		Canvas canvas = new Canvas(projectKey, projectName, applicationProperties.getBaseUrl());
		canvas.setUserKey(user.getKey());

		// Only a case-insensitive "true" turns top navigation on; any other value, or none, leaves
		// the Canvas default.
		if (TextUtils.stringSet(parameters.get("topNav"))) {
			if (parameters.get("topNav").equalsIgnoreCase("true")) {
				canvas.getJira().setTopNav(true);
			}
		}
		
		String boardKey = parameters.get("board_key");

		if (TextUtils.stringSet(boardKey)) {
			// A key with no stored board still sets a loaded board, which is then an empty map.
			Map<String, Object> board = this.canvasBoardManager.getBoard(boardKey);
			canvas.getJira().setLoadedBoard(board);
		}
		
		canvas.setVersion(canvasAddonVersion);
		
		// Boards and preferences are filled for the current user whatever the request parameters
		// say; preferences may be null.
		canvas.getJira().setBoards(canvasBoardManager.getUserBoards(user));
		
		canvas.getJira().setPreferences(getPreferences(user));

		// Null when no config was saved or it could not be parsed, in which case the Canvas keeps
		// its own value.
		Map config = getConfig();
		if (config != null) {
			canvas.getJira().setConfig(config);
		}
		
		// Set to null, so the built canvas carries no schema.
		canvas.getJira().setSchema(null);
		
		return canvas;
	}
	
	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasManager#getPreferences(com.atlassian.jira.user.ApplicationUser)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map<String, Object> getPreferences(ApplicationUser user) {
		
		if (user == null) {
			return null;
		}
		
		PropertySet userProperties = userPropertyManager.getPropertySet(user);
		
		// Unset text gives null, as does text that fails to parse.
		String json = userProperties.getText(PROPERTIES_KEY);
		
		if (json != null) {
			try {
				return mapper.readValue(json, Map.class);
			} catch (IOException e) {
				log.error("", e);
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasManager#savePreferences(com.atlassian.jira.user.ApplicationUser, java.util.Map)
	 */
	@Override
	public void savePreferences(ApplicationUser user, Map<String, Object> preferences) {
		
		if (user == null) {
			return;
		}

		PropertySet userProperties = userPropertyManager.getPropertySet(user);
		
		StringWriter json = new StringWriter();
		try {
			mapper.writeValue(json, preferences);
			userProperties.setText(PROPERTIES_KEY, CanvasBoardUtil.sanitiseCanvas(json.toString()));
		} catch (IOException e) {
			log.error("", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasManager#saveConfig(java.util.Map)
	 */
	@Override
	public void saveConfig(Map config) {
		// Replaces the whole stored config; createCanvas reads it back through getConfig on every
		// call.
		saveHash(CONFIG_KEY, config);
	}

	@SuppressWarnings("rawtypes")
	private Map getConfig() {
		return getHash(CONFIG_KEY);
	}

	
	private void saveHash(String key, Map hash) {
		
		StringWriter json = new StringWriter();
		try {
			mapper.writeValue(json, hash);
			
			com.atlassian.jira.config.properties.ApplicationProperties jiraProperties = ComponentAccessor.getApplicationProperties();
			// Written to Jira's application properties, so one value is shared by all users.
			jiraProperties.setText(key, json.toString());
		} catch (IOException e) {
			log.error("", e);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private Map getHash(String key) {
		com.atlassian.jira.config.properties.ApplicationProperties jiraProperties = ComponentAccessor.getApplicationProperties();
		
		String jsonConfig = jiraProperties.getText(key);
		
		// An unset key gives null, which createCanvas treats as no config.
		if (jsonConfig == null) {
			return null;
		}
		
		try {
			return mapper.readValue(jsonConfig, Map.class);
		} catch (IOException e) {
			log.error("", e);
		}
		return null;
	}
}
