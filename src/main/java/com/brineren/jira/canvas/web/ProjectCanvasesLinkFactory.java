/*
 * Lists up to five recently viewed projects whose issues the user may view, leaving out the
 * current project, as links to each project's browse page with a canvas tab selected. The
 * directory-user overload resolves an ApplicationUser through the user manager and delegates to
 * the ApplicationUser overload. That overload reads the history and the current project through
 * the inner wrapper, then builds one link per project with a label, tooltip, optional avatar icon
 * and URL. The wrapper calls the ApplicationUser-taking manager methods by reflection when the
 * manager's class declares them, and otherwise the User-taking ones.
 */
package com.brineren.jira.canvas.web;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ProjectCanvasesLinkFactory implements SimpleLinkFactory {
    private static final Logger log = Logger.getLogger(ProjectCanvasesLinkFactory.class);

	private final VelocityRequestContextFactory velocityRequestContextFactory;

	private final UserProjectHistoryManager userProjectHistoryManager;
	private final I18nHelper.BeanFactory beanFactory;
	private final UserManager userManager;
    /**
     * Built in the constructor around the same history manager held in userProjectHistoryManager;
     * every history and current-project lookup in getLinks goes through it.
     */
    private final CompatibleUserProjectHistoryManagerWrapper userProjectHistoryManagerWrapper;
	private final ApplicationProperties applicationProperties;
    private final boolean isJira72OrHigher;
	private final FeatureManager featureManager;

	/**
     * Constructor.
     * @param velocityRequestContextFactory velocityRequestContextFactory
     * @param beanFactory The I18nHelper BeanFactory
     */
    public ProjectCanvasesLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory, UserProjectHistoryManager userProjectHistoryManager,
			I18nHelper.BeanFactory beanFactory, UserManager userManager, ApplicationProperties applicationProperties, FeatureManager featureManager)
    {
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.userProjectHistoryManager = userProjectHistoryManager;
        this.beanFactory = beanFactory;
        this.userManager = userManager;
		this.applicationProperties = applicationProperties;
		this.featureManager = featureManager;
		this.userProjectHistoryManagerWrapper = new CompatibleUserProjectHistoryManagerWrapper(userProjectHistoryManager);
        this.isJira72OrHigher = Integer.parseInt(applicationProperties.getBuildNumber()) > 72000;
    }

    public void init(SimpleLinkFactoryModuleDescriptor simpleLinkFactoryModuleDescriptor) {

    }

    /**
     * @return a list of SimpleLink for the given user.
     * @see com.atlassian.jira.plugin.webfragment.SimpleLinkFactory#getLinks(com.atlassian.crowd.embedded.api.User, java.util.Map)
     */
    @Override
    public List<SimpleLink> getLinks(User directoryUser, Map<String,Object> context) {
		ApplicationUser user = directoryUser == null ? null : userManager.getUserByName(directoryUser.getName());
		return getLinks(user, context);
	}

	class CompatibleUserProjectHistoryManagerWrapper {
		final UserProjectHistoryManager userProjectHistoryManager;
		
		/**
		 * Constructor.
		 * @param userProjectHistoryManager Instance of the userProjectHistoryManager
		 */
		CompatibleUserProjectHistoryManagerWrapper(final UserProjectHistoryManager userProjectHistoryManager) {
			this.userProjectHistoryManager = userProjectHistoryManager;
		}

		/**
		 * Calls getProjectHistoryWithPermissionChecks taking an ApplicationUser when the manager declares it,
		 * otherwise falls back to the variant taking a User.
		 * 
		 * @return List of Projects
		 **/
		@SuppressWarnings("unchecked")
		List<Project> getProjectHistoryWithPermissionChecks(ProjectAction projectAction, ApplicationUser applicationUser) {
			Method m = null;
			try {
				// getDeclaredMethod sees only methods declared on the manager's runtime class
				// itself. An inherited or absent ApplicationUser variant therefore raises
				// NoSuchMethodException, and the call falls through to the User variant.
				m = this.userProjectHistoryManager.getClass().getDeclaredMethod("getProjectHistoryWithPermissionChecks",
						new Class[] { ProjectAction.class, ApplicationUser.class });
				return (List<Project>) m.invoke(this.userProjectHistoryManager,
						new Object[] { projectAction, applicationUser });
			} catch (NoSuchMethodException e) {
				// A null applicationUser is passed on as a null User rather than dereferenced.
				return userProjectHistoryManager.getProjectHistoryWithPermissionChecks(projectAction, applicationUser == null ? null : applicationUser.getDirectoryUser());
			} catch (InvocationTargetException e) {
				log.warn(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				log.warn(e.getMessage(), e);
			}
			// Reached only after a failed reflective call, which has been logged; callers then see
			// no history instead of an exception.
			return Collections.EMPTY_LIST;
		}

		/**
		 * Calls getCurrentProject taking an ApplicationUser when the manager declares it,
		 * otherwise falls back to the variant taking a User.
		 * 
		 * @return Project
		 **/
		public Project getCurrentProject(int permission, ApplicationUser applicationUser) {
			Method m = null;
			try {
				m = this.userProjectHistoryManager.getClass().getDeclaredMethod("getCurrentProject",
						new Class[] { int.class, ApplicationUser.class });
				return (Project) m.invoke(this.userProjectHistoryManager, new Object[] { permission, applicationUser });
			} catch (NoSuchMethodException e) {
				return userProjectHistoryManager.getCurrentProject(permission, applicationUser == null ? null : applicationUser.getDirectoryUser());
			} catch (InvocationTargetException e) {
				log.warn(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				log.warn(e.getMessage(), e);
			}

			// Reached only when the reflective call failed; getLinks then excludes no project,
			// because equals against null is false.
			return null;
		}

	}

	/**
     * @return A list of <code>SimpleLink</code> of the recently viewed projects, excluding the current one
     */
    @Override
    public List<SimpleLink> getLinks(ApplicationUser applicationUser, Map<String,Object> context) {

		ProjectAction projectAction = ProjectAction.VIEW_ISSUES;
        final List<Project> lastProjects = userProjectHistoryManagerWrapper.getProjectHistoryWithPermissionChecks(projectAction, applicationUser);

        final List<SimpleLink> links = Lists.newArrayList();
        // With no history, the request context, the current project and the i18n helper are never
        // fetched.
        if(lastProjects.isEmpty()) {
            return links;
        }

        final VelocityRequestContext requestContext = velocityRequestContextFactory.getJiraVelocityRequestContext();
        final String baseUrl = requestContext.getBaseUrl();
        final Project currentProject = userProjectHistoryManagerWrapper.getCurrentProject(10, applicationUser);
        final I18nHelper i18n = beanFactory.getInstance(applicationUser);
        
    	// Both values are evaluated on each call. A build number of 63000 always selects the
    	// project panel, while 70000 selects the project page unless that feature is enabled for
    	// the user.
    	boolean isJira64OrHigher = Integer.parseInt(applicationProperties.getBuildNumber()) > 64000;
    	boolean projectSideBarDisabled = featureManager.isEnabledForUser(applicationUser, "com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
    	
    	// Link to the project page when the project sidebar is available, otherwise to the project panel.
        final String projectLinkKey = (projectSideBarDisabled || !isJira64OrHigher) ?
            "canvas-project-panel" : "canvas-project-page";

        for(final Project project:lastProjects) {
            // Skipping happens before the five-link cap, so the current project never takes up one
            // of the five slots.
            if(project.equals(currentProject)) continue;

            final Long projectId = project.getId();
			String name;
            // Above build 72000 the raw name is used, otherwise it is HTML-escaped; the chosen
            // form feeds both the label and the tooltip.
            if (isJira72OrHigher) {
            	name = project.getName();
	        } else {
	        	name = StringEscapeUtils.escapeHtml(project.getName());
	        }
            final String key = project.getKey();
            String iconUrl = null;
            // The icon is built only when the project's stored avatar field is set; otherwise
            // iconUrl stays null and the link has no icon. For project 10100 with avatar 10200 the
            // result is baseUrl/secure/projectavatar?pid=10100&avatarId=10200&size=small.
            if (project.getGenericValue().getLong("avatar") != null)
            {
                final Avatar avatar = project.getAvatar();
                iconUrl = new StringBuilder(baseUrl).append("/secure/projectavatar?pid=")
                    .append(projectId).append("&avatarId=").append(avatar.getId())
					.append("&size=small").toString();
            }

            // A project with key ABC named Demo yields the id canvas_ followed by its project id
            // and the label "Demo (ABC)". Its URL is
            // baseUrl/browse/ABC/?selectedTab=com.brineren.jira.canvas:canvas-project-page, or
            // canvas-project-panel instead.
            links.add(new SimpleLinkImpl("canvas_" + projectId, name + " (" + key + ")",
                i18n.getText("tooltip.browseproject.specified", name), iconUrl, null, null,
                baseUrl + "/browse/" + key + "/?selectedTab=com.brineren.jira.canvas:" + projectLinkKey, null));
        }

        // The cap keeps history order: seven history entries that include the current project give
        // six links, of which the first five are returned as a view backed by links.
        return links.subList(0, Math.min(5, links.size()));
    }

}
