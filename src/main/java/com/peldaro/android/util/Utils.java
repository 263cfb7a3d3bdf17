package com.peldaro.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small helpers for files, URLs, time, dates and XML text shared by the app.
 */
public class Utils {
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean checkEmailFormat(String email) {
		return (email != null) && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * The path of a file or folder under the app's files folder.
	 */
	public static String getFilePath(Context context, String path) {
		return new File(context.getFilesDir(), path).getPath();
	}

	public static void ensureDir(Context context, String path) {
		new File(getFilePath(context, path)).mkdirs();
	}

	/**
	 * Null when the URL names no host, as a bare "www.site.com" without a scheme does.
	 */
	public static String getHost(String url) {
		return Uri.parse(url).getHost();
	}

	public static long getTimeSecs() {
		return System.currentTimeMillis() / 1000;
	}

	public static long getTimeMilis() {
		return System.currentTimeMillis();
	}

	/**
	 * Parses the date in local time; null when it does not match the pattern.
	 */
	public static Date getDate(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The text of the node at idx, or null when there is none.
	 */
	public static String getNodeValue(NodeList nodes, int idx) {
		Node node = nodes.item(idx);
		return (node == null) ? null : node.getTextContent();
	}
}
