// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.renderer.util;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {

	/**
	 * The parameters of the URL's query by name, with their values as they stand in the URL.
	 */
	public static Map<String, String> getQueryParameters(String url) {
		Map<String, String> parameters = new HashMap<String, String>();
		int query = url.indexOf('?');
		if (query < 0) {
			return parameters;
		}
		for (String pair : url.substring(query + 1).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		return parameters;
	}

}
