package com.peldaro.android.safe.Ranger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UrlUtils 
{
    public static boolean isUrl(String url)
    {
        return ((url.equals("about:blank")) || (url.equals("about:start")) ||(url.contains(".")));
    }

    public static String getSearchUrl(Context c, String searchTerms)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String currentSearchUrl = sp.getString("GeneralSearchUrl", Constant.URL_SEARCH_GOOGLE);
        return String.format(currentSearchUrl, searchTerms);
    }
    

    public static String checkUrl(String url) 
    {
        return    ((null != url) 
                && (url.length() > 0) 
                && (!url.startsWith("http://")) 
                && (!url.startsWith("https://")) 
                && (!url.startsWith("file://")) 
                && (!url.startsWith("about:blank")) 
                && (!url.startsWith("about:start"))) ? ("http://" + url) : url;
    }
}
