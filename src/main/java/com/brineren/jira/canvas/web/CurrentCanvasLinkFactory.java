/*
 * Produces a single navigation link to the canvas page, labelled with the name of the board stored
 * in the user's canvas preferences or with the default "Canvas". The directory-user overload maps
 * to an ApplicationUser through the user manager and delegates. The ApplicationUser overload reads
 * preferences from the canvas manager and derives both the full and the truncated title from them.
 */
package com.brineren.jira.canvas.web;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.brineren.jira.canvas.CanvasManager;
import com.brineren.jira.canvas.model.Board;
import com.brineren.jira.canvas.model.Preferences;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurrentCanvasLinkFactory implements SimpleLinkFactory {

    private CanvasManager canvasManager;
    private final ApplicationProperties applicationProperties;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final boolean isJira72OrHigher;

    public CurrentCanvasLinkFactory(final CanvasManager canvasManager,
    		final ApplicationProperties applicationProperties, final JiraAuthenticationContext jiraAuthenticationContext,
    		final UserManager userManager) {
        this.canvasManager = canvasManager;
        this.applicationProperties = applicationProperties;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        // Uses the same build-number check as CanvasesLinkFactory: above 72000 the board name is
        // left unencoded.
        this.isJira72OrHigher = Integer.parseInt(applicationProperties.getBuildNumber()) > 72000;
    }

    @Override
    public List<SimpleLink> getLinks(User directoryUser, Map<String, Object> map) {
    	// Resolves the application user by name; a null directoryUser (anonymous) stays null.
    	ApplicationUser user = directoryUser == null ? null : userManager.getUserByName(directoryUser.getName());
    	return getLinks(user, map);
    }

    @Override
    public List<SimpleLink> getLinks(ApplicationUser user, Map<String,Object> map) {
        List<SimpleLink> list = new ArrayList<SimpleLink>();

        // A null preferences map, or a board entry without a non-empty name, leaves both titles at
        // "Canvas".
        Map<String,Object> preferences = this.canvasManager.getPreferences(user);

        String title = "Canvas";
        String shortTitle = title;
        String baseUrl = this.applicationProperties.getBaseUrl();

        if (preferences != null)
        {
            // The board entry is read as a nested map keyed by the Board key names; a value of any
            // other type makes this cast throw ClassCastException.
            Map<String,Object> board = ((Map<String,Object>)preferences.get(Preferences.KEYS.board.name()));
            if (board != null && TextUtils.stringSet((String)board.get(Board.KEYS.name.name()))) {
    	        if (isJira72OrHigher) {
    	        	title = (String) board.get(Board.KEYS.name.name());
    	        } else {
    	        	title = TextUtils.htmlEncode((String) board.get(Board.KEYS.name.name()));
    	        }            	
        		// The full name stays in the tooltip title while the label is truncated: a
        		// 45-character name becomes its first 37 characters plus "...". When encoding
        		// applies, the length is measured on the encoded text.
        		shortTitle = (title.length() <= CanvasesLinkFactory.MAX_LABEL_LENGTH) ? title
                                : title.substring(0,CanvasesLinkFactory.MAX_LABEL_LENGTH) + "...";
            }
        }
        
        String url = baseUrl + "/secure/canvas.jspa";

        // Exactly one link is returned on every call, with a fixed id and the plain canvas page
        // URL that names no board.
        list.add(new SimpleLinkImpl("canvas-current-canvas", shortTitle, title, null, null, null, url,null));

        return list;
    }

	@Override
	public void init(SimpleLinkFactoryModuleDescriptor descriptor) {
			
	}

}
