/*
 * Builds one navigation link per canvas board of the user signed in to the current request. Each
 * link points at the canvas page and carries that board's query string. The ApplicationUser
 * overload passes the directory user on to the other overload. That overload takes the user from
 * the authentication context, fetches their boards from the board manager, and turns each board
 * with a non-empty name into a link with a truncated label.
 */
package com.brineren.jira.canvas.web;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.brineren.jira.canvas.CanvasBoardManager;
import com.brineren.jira.canvas.model.Board;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CanvasesLinkFactory implements SimpleLinkFactory {
    private static final Logger log = Logger.getLogger(CanvasesLinkFactory.class);
    public CanvasesLinkFactory(final ApplicationProperties applicationProperties,
                              final CanvasBoardManager canvasBoardManager) {
        this.applicationProperties = applicationProperties;
        this.canvasBoardManager = canvasBoardManager;
        // Parsed once per instance: a build number such as 72001 sets the flag, while 72000 or
        // lower clears it. A non-numeric build number makes construction throw
        // NumberFormatException.
        this.isJira72OrHigher = Integer.parseInt(applicationProperties.getBuildNumber()) > 72000;
    }

    public void init(SimpleLinkFactoryModuleDescriptor simpleLinkFactoryModuleDescriptor) {

    }
    private final ApplicationProperties applicationProperties;

    private final CanvasBoardManager canvasBoardManager;

    /**
     * Labels longer than this are cut to 37 characters plus "...", so a 40-character name shows as
     * a 40-character label. CurrentCanvasLinkFactory uses the same limit.
     */
    public static final int MAX_LABEL_LENGTH = 37;
    private final boolean isJira72OrHigher;

    /**
     * Should return a list of un-sorted list of SimpleLink objects.
     *
     * @return an un-sorted list of SimpleLink objects
     */
    @SuppressWarnings("rawtypes")
	@Override
    public List<SimpleLink> getLinks(ApplicationUser user, Map<String,Object> context) {
    	return getLinks(user.getDirectoryUser(), context);
    }

        /**
     * Should return a list of un-sorted list of SimpleLink objects.
     *
     * @return an un-sorted list of SimpleLink objects
     */
    @SuppressWarnings("rawtypes")
    public List<SimpleLink> getLinks(User directoryUser, Map<String,Object> context) {

        List<SimpleLink> canvasLinks = Lists.newArrayList();
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
        // With no signed-in user there are no boards to look up, so an empty list is returned.
        if(user == null) return canvasLinks;

        List<Map<String,Object>> boards = canvasBoardManager.getUserBoards(user);
        String baseUrl = applicationProperties.getBaseUrl();
        
        int i = 1;
        for(Map<String,Object> board:boards) {
        	// The counter advances for every board, including boards skipped below for having no
        	// name, so ids can have gaps such as canvas-board1 followed by canvas-board3.
        	String id = "canvas-board" + i++;
        	String url = baseUrl + "/secure/canvas.jspa" + TextUtils.htmlEncode(Board.toQueryString(board));
	        String name;
	        // Above build 72000 the stored name is used as is; otherwise it is HTML-encoded, and
	        // the truncation below then measures the encoded text.
	        if (isJira72OrHigher) {
	        	name = (String) board.get(Board.KEYS.name.name());
	        } else {
	        	name = TextUtils.htmlEncode((String) board.get(Board.KEYS.name.name()));
	        }
        	if (TextUtils.stringSet(name)) {
                String shortName = (name.length() <= MAX_LABEL_LENGTH) ? name
		                                : name.substring(0,MAX_LABEL_LENGTH) + "...";
		        canvasLinks.add(new SimpleLinkImpl(id,shortName,name,null,null,null,url, null, null));
        	}
        }

        return canvasLinks;
    }
}
