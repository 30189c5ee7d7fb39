/*
 * Contract for building the canvas JSON and storing per-user preferences and one global
 * configuration map.
 */
package com.brineren.jira.canvas;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public interface CanvasManager {

	String makeCanvas(Map<String, String> context);

	void savePreferences(ApplicationUser user, Map<String, Object> preferences);

	Map<String, Object> getPreferences(ApplicationUser user);

	void saveConfig(Map config);

}
