package com.brineren.jira.canvas.model;

import com.atlassian.jira.util.URLCodec;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A canvas board, held as a map under the names of KEYS.
 */
public class Board {

	public enum KEYS {
		name, key
	}

	/**
	 * The query string that opens the board on /secure/canvas.jspa.
	 */
	public static String toQueryString(Map<String, Object> board) {
		try {
			return "?board_key=" + URLCodec.encode((String) board.get(KEYS.key.name()), "utf-8", false);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
