package com.brineren.jira.canvas.model;

/**
 * A user's canvas preferences, held as a map under the names of KEYS.
 */
public class Preferences {

	public enum KEYS {
		board
	}

}
