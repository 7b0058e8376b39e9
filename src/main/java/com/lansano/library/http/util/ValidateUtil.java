package com.lansano.library.http.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks on values before they are used.
 */
public class ValidateUtil {

	/**
	 * True for an http or https URL with a host, as HttpGet and HttpPost can parse it.
	 */
	public static boolean isUrlValidate(String url) {
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

}
