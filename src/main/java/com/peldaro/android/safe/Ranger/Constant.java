/*
 * Holds shared static strings: preference file and key names, server endpoint URLs, and search and
 * start-page URL templates. It also holds runtime values read from string resources and a helper
 * that copies text to the clipboard. initConstant must run with a Context before platform,
 * language, app_version, app_name or app_type is read; until then they are null.
 */
package com.peldaro.android.safe.Ranger;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.peldaro.android.safe.RangerTablet.R;

public class Constant {

    public static final String PREF_FILE = "pref_file";
    public static final String PREF_CHILD_ID = "Child ID";
    public static final String PREF_QR_CODE_ID = "QR Code ID";
    public static final String PREF_CHILD_NAME = "Child Name";
    public static final String PREF_PARENT_EMAIL = "Parent Email";

    public static final String PREF_LIMIT_NE_LAT = "Limit NE Lat";
    public static final String PREF_LIMIT_NE_LNG = "Limit NE Lng";
    public static final String PREF_LIMIT_SW_LAT = "Limit SW Lat";
    public static final String PREF_LIMIT_SW_LNG = "Limit SW Lng";

    public static final String WEB_REGISTER_API_URL = "https://auth.service.example/api/register";
    public static final String WEB_LOGIN_API_URL = "https://auth.service.example/api/login";
    public static final String WEB_URLCHECK_API_URL = "https://auth.service.example/api/urlcheck";
    public static final String WEB_LOCATION_API_URL = "https://auth.service.example/api/location";

    /**
     * String.format puts the query in place of %s unchanged, so the query must already be
     * URL-encoded.
     */
    public static final String GOOGLE_SEARCH_BASE_FORMAT_STR = "http://www.google.com/m?safe=active&save=on&q=%s";
    public static final String WIKI_SEARCH_BASE_FORMAT_STR = "http://en.m.wikipedia.org/wiki/Special:Search/%s";
    public static final String YAHOO_SEARCH_BASE_FORMAT_STR = "http://search.yahoo.com/search?p=%s&s=1";
    public static final String URL_GOOGLE_MOBILE_VIEW = "http://www.google.com/gwt/x?u=%s";
    /**
     * The same prefix without %s, for appending a URL by concatenation.
     */
    public static final String URL_GOOGLE_MOBILE_VIEW_NO_FORMAT = "http://www.google.com/gwt/x?u=";
    public static final String URL_ABOUT_BLANK = "about:blank";
    /**
     * Prefix for a search, with the query text appended after it.
     */
    public static final String URL_ACTION_SEARCH = "action:search?q=";
    public static final String URL_ABOUT_START = "about:start";

    public static final String PREFERENCES_GENERAL_SEARCH_URL = "GeneralSearchUrl";
    public static final String EXTRA_ID_URL = "EXTRA_ID_URL";

    public static final String APP_NAME = "Ranger Browser";
    public static final String APP_VERSION = "10";

    /**
     * Not final, unlike the templates above, so it can be reassigned at runtime.
     */
    public static String URL_SEARCH_GOOGLE = "http://www.google.com/search?ie=UTF-8&sourceid=navclient&gfns=1&q=%s";

    public static String platform;
    public static String app_version;
    public static String language;
    public static String app_type;
    public static String app_name;

    public static void initConstant(Context c) {

	platform = c.getString(R.string.platform);
	language = c.getString(R.string.language);
	app_version = c.getString(R.string.app_version);
	app_name = c.getString(R.string.app_name);
	// app_version is read first so that it can be appended here; a resource value X with version 2
	// gives X2.
	app_type = c.getString(R.string.app_type) + app_version;

    }

    /**
     * Uses the android.text ClipboardManager, which holds plain text; a null or empty toastText
     * copies without showing a toast.
     */
    public static void copyTextToClipboard(Context context, String text, String toastText) {
	ClipboardManager clipboard = (ClipboardManager) context
		.getSystemService(Context.CLIPBOARD_SERVICE);
	clipboard.setText(text);
	if (toastText != null && toastText.length() > 0) {
	    Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
	}
    }

}
