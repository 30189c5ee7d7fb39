/*
 * Stores canvas boards as JSON. Each board goes into global plugin settings under
 * GLOBAL_SETTINGS_KEY, a dash and the board key, and each user's property set holds a JSON array
 * of that user's board keys under BOARDS_KEY. Writing a user's boards calls setBoard for every
 * board and then replaces the key array; reading parses the array and loads each key through
 * getBoard. All written JSON first passes through CanvasBoardUtil.sanitiseCanvas, and failures are
 * logged rather than thrown, except from setBoard.
 */
package com.brineren.jira.canvas;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class CanvasBoardManagerImpl implements CanvasBoardManager {
	
	private final static Logger log = Logger.getLogger(CanvasBoardManagerImpl.class);

	public static final String BOARDS_KEY = 	"canvas.board";
	public static final String GLOBAL_SETTINGS_KEY = "com.brineren.jira.canvas.global.settings";
	
	private final UserPropertyManager userPropertyManager;
	private final PluginSettingsFactory pluginSettingsFactory;

	/**
	 * Shared by every read and write; the constructor sets it to honour JAXB annotations and to
	 * leave null properties out of serialized objects.
	 */
	protected ObjectMapper mapper;

	public CanvasBoardManagerImpl(UserPropertyManager propertyManager, PluginSettingsFactory pluginSettingsFactory) {
		userPropertyManager = propertyManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
		mapper = new ObjectMapper();
		AnnotationIntrospector introspector = new JaxbAnnotationIntrospector();
		mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
		mapper.getSerializationConfig().set(SerializationConfig.Feature.WRITE_NULL_PROPERTIES, false);
		mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
	}
	
	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasBoardManager#setUserBoards(com.atlassian.jira.user.ApplicationUser, java.util.Map, java.util.List)
	 */
	@Override
	public void setUserBoards(ApplicationUser user, Map<String, Object> updatedBoard, List<Map<String, Object>> boards) {
		
		// Gets only the keys whose board was written without an IOException, so a board that fails
		// to save also drops out of the user's list.
		List<String> userBoardsKeys = new ArrayList<String>();
		
		// With no updated board the key is an empty string, so normally no entry is replaced and
		// each board is written as passed in.
		String updatedBoardKey = updatedBoard != null ? (String)updatedBoard.get("key") : "";
		
		for (Map<String, Object> board : boards) {
			try {
				String boardKey = (String) board.get("key");
				// The updated board replaces the entry with the same key; if no entry in boards
				// has that key, updatedBoard is not saved at all.
				this.setBoard(boardKey, boardKey.equals(updatedBoardKey) ? updatedBoard : board);
				userBoardsKeys.add(boardKey);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}

		PropertySet userProperties = userPropertyManager.getPropertySet(user);

		StringWriter writer = new StringWriter();

		try {
			// Overwrites the previous array as a whole; for example, boards keyed "a" and "b" are
			// stored as ["a","b"].
			mapper.writeValue(writer, userBoardsKeys);
			String json = writer.toString();
			userProperties.setText(BOARDS_KEY, CanvasBoardUtil.sanitiseCanvas(json));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasBoardManager#getUserBoards(com.atlassian.jira.user.ApplicationUser)
	 */
	@Override
	public List<Map<String, Object>> getUserBoards(ApplicationUser user) {
		
		// Stays empty when the property is unset, blank or unparseable, giving an empty result.
		List<String> userBoardsKeys = new ArrayList<String>();
		
		PropertySet userProperties = userPropertyManager.getPropertySet(user);

		String json = userProperties.getText(BOARDS_KEY);

		if (TextUtils.stringSet(json)) {
			try {
				userBoardsKeys = mapper.readValue(json, List.class);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		List<Map<String, Object>> userBoards = new ArrayList<Map<String, Object>>();
		
		try {
			for (String boardKey : userBoardsKeys) {
				// A key with no stored board adds an empty map, so the result keeps one entry per
				// stored key.
				userBoards.add(this.getBoard(boardKey));
			}
		} catch (ClassCastException e) {
			// stored value is not a list of keys, so return it as the boards themselves
			userBoards = (List) userBoardsKeys;
		}
		
		return userBoards;
		
	}
	

	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasBoardManager#removeBoard(com.atlassian.jira.user.ApplicationUser, java.util.List, java.lang.String)
	 */
	@Override
	public void removeBoard(ApplicationUser user, List<Map<String, Object>> boards, String boardKey) {
		// The user's key list is rebuilt from boards exactly as given, so boards alone decides
		// which keys remain; only then is the data for boardKey deleted.
		this.setUserBoards(user, null, boards);
		pluginSettingsFactory.createGlobalSettings().remove(GLOBAL_SETTINGS_KEY + "-" + boardKey);
	}

	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasBoardManager#setBoard(java.lang.String, java.util.Map)
	 */
	@Override
	public void setBoard(String boardKey, Map<String, Object> board) throws IOException {
		// For example, board key "x1" is stored under
		// "com.brineren.jira.canvas.global.settings-x1".
		String boardJson = CanvasBoardUtil.sanitiseCanvas(mapper.writeValueAsString(board));
		pluginSettingsFactory.createGlobalSettings().put(GLOBAL_SETTINGS_KEY + "-" + boardKey, boardJson);
	}
	

	/* (non-Javadoc)
	 * @see com.brineren.jira.canvas.CanvasBoardManager#getBoard(java.lang.String)
	 */
	@Override
	public Map<String, Object> getBoard(String boardKey) {
		
		// Missing, blank or unparseable data leaves this immutable empty map, never null, so
		// callers must not modify the result in that case.
		Map<String, Object> board = Collections.EMPTY_MAP;
		String boardJson = (String) pluginSettingsFactory.createGlobalSettings().get(GLOBAL_SETTINGS_KEY + "-" + boardKey);

		if (TextUtils.stringSet(boardJson)) {
			try {
				board = mapper.readValue(boardJson, Map.class);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return board;
		
	}

}
