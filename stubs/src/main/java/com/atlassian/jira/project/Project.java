// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;

import org.ofbiz.core.entity.GenericValue;

public interface Project {

	Long getId();

	String getKey();

	String getName();

	Avatar getAvatar();

	GenericValue getGenericValue();

}
