// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLCodec {

	/**
	 * Encodes spaces as %20 when spaceAsPercent is true, as + otherwise.
	 */
	public static String encode(String text, String encoding, boolean spaceAsPercent) throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(text, encoding);
		return spaceAsPercent ? encoded.replace("+", "%20") : encoded;
	}

	public static String decode(String text) throws UnsupportedEncodingException {
		return decode(text, "UTF-8");
	}

	public static String decode(String text, String encoding) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, encoding);
	}

}
