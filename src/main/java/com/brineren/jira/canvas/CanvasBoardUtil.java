/*
 * Rewrites a JSON canvas string so that every "<", ">" and "&" becomes a Unicode escape, and
 * passes null through unchanged.
 */
package com.brineren.jira.canvas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasBoardUtil {
	
	private static Logger log = LoggerFactory.getLogger(CanvasBoardUtil.class);

	public static String sanitiseCanvas(String jsonCanvas) {
		if (jsonCanvas == null) {
			return null;
		}
		// Inside JSON string values, parsers turn these escapes back into the original characters,
		// so "<b>" comes back as "<b>".
		return jsonCanvas.replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026");
	}

}
