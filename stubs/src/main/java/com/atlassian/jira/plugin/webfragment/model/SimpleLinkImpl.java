// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class SimpleLinkImpl implements SimpleLink {

	private final String id;
	private final String label;
	private final String title;
	private final String iconUrl;
	private final String url;

	/**
	 * Drops style, parameters and accessKey, and the longer form drops weight; Jira's
	 * SimpleLinkImpl keeps and returns them.
	 */
	public SimpleLinkImpl(String id, String label, String title, String iconUrl, String style, Map<String, String> parameters, String url, String accessKey) {
		this.id = id;
		this.label = label;
		this.title = title;
		this.iconUrl = iconUrl;
		this.url = url;
	}

	public SimpleLinkImpl(String id, String label, String title, String iconUrl, String style, Map<String, String> parameters, String url, String accessKey, Integer weight) {
		this(id, label, title, iconUrl, style, parameters, url, accessKey);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getUrl() {
		return url;
	}

}
