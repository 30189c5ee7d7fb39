// Stand-in for Jira's API: only the members that the plug-in calls.
package org.ofbiz.core.entity;

import java.util.HashMap;

public class GenericValue extends HashMap<String, Object> {

	public Long getLong(String name) {
		return (Long) get(name);
	}

}
