package com.garletra.android.utils;

import com.dorrotro.android.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helper class for URL layout
 */
public class URLHelper{

	private static final String TAG = "URLHelper";

	/**
	 * 
	 * Reduces a URL to its protocol, host, port and path.
	 * 
	 * @param transactionUrl
	 *            auth or reg transaction url to be normalized.
	 * @return normalized url
	 */
	public static String normalizeURL(String transactionUrl) {

		// Stays null for null or malformed input.
		String normalizedURL = null;

		try {
			if (transactionUrl != null) {
				URL url = new URL(transactionUrl);
				normalizedURL = url.getProtocol() + "://" + url.getHost();

				// A port is kept only when written in the URL; getPort returns -1 otherwise.
				if (url.getPort() != -1) {
					normalizedURL += ":" + url.getPort();

				}
				if (url.getPath() != null || url.getPath().length() != 0) {
					normalizedURL += url.getPath();
				}
			}

		} catch (MalformedURLException e) {

			Logger.e(TAG, "MalformedURLException ( " + e.getMessage() + " )");
		}

		return normalizedURL;

	}

	/**
	 * Get the domain name from a URL, without a leading "www.".
	 * 
	 * @param mStmEndpoint
	 *            URL to read the host from.
	 * @return domain name from the URL.
	 */
	public static String getDomainName(String mStmEndpoint) {

		String server = null;
		if (mStmEndpoint != null) {

			try {

				URL destinaUri = new URL(mStmEndpoint);
				server = destinaUri.getHost();

				if (server.startsWith("www.")) {
					server = server.substring(4);
				}

			} catch (Exception e) {
				Logger.e(TAG, "Exception (" + e.getMessage() + ")");

			}
		}

		return server;

	}

	public static String getLogoPath(String baseURL, String logoPath) {
		String mLogoPath = null;
		if (baseURL != null) {
			// Plain concatenation with no separator added; a null base gives null.
			mLogoPath = baseURL + logoPath;
		}
		return mLogoPath;
	}
}
