/*
 * Holds the data handed to the canvas script. The project's key, name and base URL are fixed at
 * construction. The user key and plug-in version are set afterwards. What Jira stores for the
 * canvas sits in the nested Jira holder, which callers fill in place. CanvasTest expects the
 * page's JSON to list these values in the order they are declared here.
 */
package com.brineren.jira.canvas.model;

import java.util.List;
import java.util.Map;

/**
 * The canvas that the canvas script is given: the project, the user and the canvas's Jira part.
 */
public class Canvas {

	private final String projectKey;
	private final String projectName;
	private final String baseUrl;
	/**
	 * Null until setUserKey and setVersion are called; the constructor leaves both unset.
	 */
	private String userKey;
	private String version;
	/**
	 * Created once and never replaced, so callers reach it only through getJira() and fill it in
	 * place.
	 */
	private final Jira jira = new Jira();

	public Canvas(String projectKey, String projectName, String baseUrl) {
		this.projectKey = projectKey;
		this.projectName = projectName;
		this.baseUrl = baseUrl;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Jira getJira() {
		return jira;
	}

	/**
	 * What Jira holds for the canvas: the boards, the user's preferences and the global config.
	 */
	public static class Jira {

		/**
		 * False unless set; in the test page it reads true when the request carried topNav=true.
		 */
		private boolean topNav;
		/**
		 * A single board map keyed by the Board.KEYS names; in the test it is the stored board
		 * whose key the request named (b2, Risks).
		 */
		private Map<String, Object> loadedBoard;
		private List<Map<String, Object>> boards;
		private Map<String, Object> preferences;
		/**
		 * Raw maps with no key or value types, so readers of config and schema must cast what they
		 * get.
		 */
		private Map config;
		private Map schema;

		public boolean isTopNav() {
			return topNav;
		}

		public void setTopNav(boolean topNav) {
			this.topNav = topNav;
		}

		public Map<String, Object> getLoadedBoard() {
			return loadedBoard;
		}

		public void setLoadedBoard(Map<String, Object> loadedBoard) {
			this.loadedBoard = loadedBoard;
		}

		public List<Map<String, Object>> getBoards() {
			return boards;
		}

		public void setBoards(List<Map<String, Object>> boards) {
			this.boards = boards;
		}

		public Map<String, Object> getPreferences() {
			return preferences;
		}

		public void setPreferences(Map<String, Object> preferences) {
			this.preferences = preferences;
		}

		public Map getConfig() {
			return config;
		}

		public void setConfig(Map config) {
			this.config = config;
		}

		public Map getSchema() {
			return schema;
		}

		public void setSchema(Map schema) {
			this.schema = schema;
		}
	}

}
