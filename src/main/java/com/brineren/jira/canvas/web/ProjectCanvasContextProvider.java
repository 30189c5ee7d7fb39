/*
 * Supplies the rendering context for a project-scoped web fragment. The incoming context's
 * "request" and "project" entries are wrapped in a JiraHelper, and a new map is built holding the
 * I18n helper, the base URL, the project and the field visibility manager.
 */
package com.brineren.jira.canvas.web;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProjectCanvasContextProvider implements ContextProvider {

    private final FieldVisibilityManager fieldVisibilityManager;
    private final ApplicationProperties applicationProperties;
    private final JiraAuthenticationContext authenticationContext;

    public ProjectCanvasContextProvider(final FieldVisibilityManager fieldVisibilityManager,
    		final ApplicationProperties applicationProperties, final JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.applicationProperties = applicationProperties;
        this.authenticationContext = jiraAuthenticationContext;

    }

	@Override
	public void init(Map<String, String> params) throws PluginParseException {

	}

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
        // Both entries are cast directly, so a value of another type throws ClassCastException.
        final JiraHelper jiraHelper = new JiraHelper((HttpServletRequest) context.get("request"), (Project) context.get("project"));
        return getContextMap(jiraHelper);
	}
	
    private Map<String, Object> getContextMap(final JiraHelper jiraHelper)
    {
        // Only these four keys are returned and none of the incoming context is copied. Guava's
        // builder throws NullPointerException if any value is null.
        return ImmutableMap.<String, Object>builder()
                .put("i18n", authenticationContext.getI18nHelper())
                .put("baseUrl", applicationProperties.getBaseUrl())
                .put("project", jiraHelper.getProjectObject())
                .put("fieldVisibility", fieldVisibilityManager)
                .build();
    }

}
