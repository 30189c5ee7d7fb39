/*
 * Contract for storing canvas boards by key, alongside a per-user list of board keys.
 * setUserBoards and removeBoard rewrite that per-user list from a list supplied by the caller.
 */
package com.brineren.jira.canvas;

import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface CanvasBoardManager {

	public abstract void setUserBoards(ApplicationUser user, Map<String, Object> updatedBoard, List<Map<String, Object>> boards);

	public abstract List<Map<String, Object>> getUserBoards(ApplicationUser user);

	public abstract void removeBoard(ApplicationUser user, List<Map<String, Object>> boards, String boardKey);

	void setBoard(String boardKey, Map<String, Object> board) throws IOException;

	public abstract Map<String, Object> getBoard(String boardKey);

}
