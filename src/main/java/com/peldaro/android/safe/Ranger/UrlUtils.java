package com.peldaro.android.safe.Ranger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UrlUtils 
{
    /**
     * Text counts as a URL if it equals either about URL or contains a dot; "foo bar" does not,
     * while "a.b" does.
     */
    public static boolean isUrl(String url)
    {
        return ((url.equals(Constant.URL_ABOUT_BLANK)) || (url.equals(Constant.URL_ABOUT_START)) ||(url.contains(".")));
    }

    /**
     * Reads the template from default preferences, falling back to the Google constant, and
     * String.format inserts the terms without URL-encoding them.
     */
    public static String getSearchUrl(Context c, String searchTerms)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String currentSearchUrl = sp.getString(Constant.PREFERENCES_GENERAL_SEARCH_URL, Constant.URL_SEARCH_GOOGLE);
        return String.format(currentSearchUrl, searchTerms);
    }
    

    public static String checkUrl(String url) 
    {
        return    ((null != url) 
                && (url.length() > 0) 
                && (!url.startsWith("http://")) 
                && (!url.startsWith("https://")) 
                && (!url.startsWith("file://")) 
                && (!url.startsWith(Constant.URL_ABOUT_BLANK)) 
                && (!url.startsWith(Constant.URL_ABOUT_START))) ? ("http://" + url) : url;
    }
}
