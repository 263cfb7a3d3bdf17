/*
 * Keeps two URL strings, the last page and the start page, in the app's default SharedPreferences
 * under fixed keys. Each getter returns an empty string when its key was never set, and each
 * setter writes its value at once with commit.
 */
package com.peldaro.android.safe.Ranger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class HistoryPreferences {
    private static final String LAST_PAGE = "com.peldaro.android.safe.Ranger.LastPage";
    private static final String START_PAGE = "com.peldaro.android.safe.Ranger.StartPage";
    private SharedPreferences prefs;
    
    public HistoryPreferences(Context ctx) {
        // The application context is used so the preferences object does not hold on to a
        // short-lived activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }
    
    public String getLastPage(){
        return prefs.getString(LAST_PAGE, "");
    }
    
    public void setLastPage(String url){
        // commit writes synchronously and returns a success flag, which is ignored here.
        prefs.edit().putString(LAST_PAGE, url).commit();
    }
    
    public String getStartPage(){
        return prefs.getString(START_PAGE, "");
    }
    
    public void setStartPage(String url){
        prefs.edit().putString(START_PAGE, url).commit();
    }

}
