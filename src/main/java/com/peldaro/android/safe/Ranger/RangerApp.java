/*
 * Holds application-wide state: a static APP reference set in onCreate, the child profile kept in
 * SharedPreferences, and history and bookmark lists kept in memory alongside the database.
 * onCreate loads the preferences and the profile. init reads RangerApp.APP and so must run after
 * onCreate; it opens the database, sets up the feeder and caches, fills the lists, creates a GPS
 * handler for the GPS flavours and starts RangerService when RangerService.APP is null. Every
 * profile save or load re-runs updateFilteringByLocation. List changes reach memory only when the
 * database call does not report DB_ERROR_FAILED.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.peldaro.android.safe.Ranger.profile.Profile;
import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.GPSHandler;
import com.peldaro.android.util.TimeEventManager;
import com.peldaro.android.web.cache.WebHtmlCache;
import com.peldaro.android.web.cache.WebImageCache;
import com.peldaro.android.web.feeder.base.FeederManager;

import java.io.IOException;
import java.util.ArrayList;

public class RangerApp extends Application 
{
	public static final int MAXIMUM_HISTORY_COUNT = 1000;
	public static final int MAXIMUM_BOOKMARK_COUNT = 50;
	private static final int LOADED_HISTORY_COUNT= 50;
	public static final int SEARCH_GOOGLE = 0;
	public static final int SEARCH_WIKI = 1;
	public static final int SEARCH_YAHOO = 2;
	public static DatabaseHelper APP_DB = null;
	public static Context APP_CONTEXT = null;
	public static GPSHandler mGPSHandler = null;
	
	public enum APP_TYPE{
		APP_LITE,
		APP_GPS,
		TABLET_APP_LITE,
		TABLET_APP_GPS
	}
	
	/**
	 * Null until onCreate runs, so static callers such as Login and updateFilteringByLocation
	 * depend on the application having been created.
	 */
	public static RangerApp APP = null;
	public TimeEventManager eventHandler = TimeEventManager.safeGetEventManager();
	private boolean mIsPassedLock = false;
	private Profile profile = new Profile();
	/**
	 * Defaults to APP_LITE; both Login and init switch on it.
	 */
	public APP_TYPE mAppType = APP_TYPE.APP_LITE;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public String qrCodeID;
	public int searchMode = SEARCH_GOOGLE;
	public static boolean isFirstBooting = true;
	
	public RangerApp()
	{
	}
	
	/**
	 * APP is assigned first because loadProfile ends in updateFilteringByLocation, which reads
	 * APP.profile.
	 */
	public void onCreate()
	{		
		super.onCreate();		
		RangerApp.APP = this;
		Constant.initConstant(getApplicationContext());
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.prefsEditor = prefs.edit();
		loadProfile();
	}
	
	/**
	 * Keeps the given context in a static field, but builds the database from the application
	 * context. The history load is passed LOADED_HISTORY_COUNT (50), while bookmarks are loaded
	 * with no count.
	 */
	public void init(Context context)
	{
		RangerApp.APP_CONTEXT = context;
		try {
			APP_DB = new DatabaseHelper(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		FeederManager.init(APP_CONTEXT);
		WebImageCache.init(context);
		WebHtmlCache.init(context);
		
		APP_DB.getHistoryItems(histories, LOADED_HISTORY_COUNT);
		APP_DB.getBookmarkItems(bookmarks);
		
		
		
		// Only the GPS flavours track the location
		switch (RangerApp.APP.mAppType)
    	{
		case APP_LITE:
    		break;
    	case APP_GPS:
    	case TABLET_APP_GPS:
    		mGPSHandler = new GPSHandler();
    		break;
    	}
		// Starts the service only while RangerService.APP is null.
		if (RangerService.APP==null)
		{
			Log.d("ranger", "service lunched2");
			ComponentName comName = startService(new Intent(this, RangerService.class));
			comName.describeContents();
		}
		
		
	}
	
	/**
	 * Copies the name, the email and the four limit coordinates but not childID or qrCodeID, so
	 * those keep their current values. It then persists the profile and re-checks filtering.
	 */
	public synchronized void setProfile(Profile a_profile)
	{
		profile.child_name = a_profile.child_name;
		profile.parent_email = a_profile.parent_email;
		profile.limit_ne_lat = a_profile.limit_ne_lat;
		profile.limit_ne_lng = a_profile.limit_ne_lng;
		profile.limit_sw_lat = a_profile.limit_sw_lat;
		profile.limit_sw_lng = a_profile.limit_sw_lng;
		saveProfile();
	}
	
	public synchronized Profile getProfile() 
	{		
		return profile;
	}
	
	/**
	 * Writes every profile field. The coordinates are stored as strings from Double.toString, so
	 * 10.5 becomes "10.5", and loadProfile parses them back. commit writes synchronously before
	 * the filtering check runs.
	 */
	public void saveProfile()
	{
		prefsEditor.putInt(Constant.PREF_CHILD_ID, profile.childID);
		prefsEditor.putInt(Constant.PREF_QR_CODE_ID, profile.qrCodeID);
		prefsEditor.putString(Constant.PREF_PARENT_EMAIL, profile.parent_email);
		prefsEditor.putString(Constant.PREF_CHILD_NAME, profile.child_name);
		prefsEditor.putString(Constant.PREF_LIMIT_SW_LAT, Double.toString(profile.limit_sw_lat));
		prefsEditor.putString(Constant.PREF_LIMIT_SW_LNG, Double.toString(profile.limit_sw_lng));
		prefsEditor.putString(Constant.PREF_LIMIT_NE_LAT, Double.toString(profile.limit_ne_lat));
		prefsEditor.putString(Constant.PREF_LIMIT_NE_LNG, Double.toString(profile.limit_ne_lng));
		prefsEditor.commit();
		onProfileChanged();
	}
	
	/**
	 * Missing keys give 0, empty strings and 0.0. If a stored value fails to read or parse, the
	 * fields read before it keep their new values and the rest keep their old ones;
	 * onProfileChanged still runs.
	 */
	public void loadProfile()
	{
		try
		{
			profile.childID = prefs.getInt(Constant.PREF_CHILD_ID, 0);
			profile.qrCodeID = prefs.getInt(Constant.PREF_QR_CODE_ID, 0);
			profile.parent_email = prefs.getString(Constant.PREF_PARENT_EMAIL, "");
			profile.child_name = prefs.getString(Constant.PREF_CHILD_NAME, "");
			profile.limit_sw_lat = Double.parseDouble(prefs.getString(Constant.PREF_LIMIT_SW_LAT, "0"));
			profile.limit_sw_lng = Double.parseDouble(prefs.getString(Constant.PREF_LIMIT_SW_LNG, "0"));
			profile.limit_ne_lat = Double.parseDouble(prefs.getString(Constant.PREF_LIMIT_NE_LAT, "0"));
			profile.limit_ne_lng = Double.parseDouble(prefs.getString(Constant.PREF_LIMIT_NE_LNG, "0"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		onProfileChanged();
	}
	
	public void onProfileChanged()
	{
		updateFilteringByLocation();
	}
	
	/**
	 * Limits apply only when the SW latitude is above 0; otherwise filtering keeps its previous
	 * state. With no fix, filtering is turned on. A fix inside the box, within both the latitude
	 * and the longitude range, enables filtering; with SW (10,20), NE (11,21) and a fix at
	 * (10.5,50), filtering is disabled.
	 */
	public void updateFilteringByLocation()
	{
		if(APP.profile.limit_sw_lat > 0.0)
		{
			if((GPSUpdater.UPDATER != null) && (GPSUpdater.UPDATER.mLastLocation != null))
			{
				if(((profile.limit_sw_lat <= GPSUpdater.UPDATER.mLastLocation.getLatitude())
					&& (profile.limit_ne_lat >= GPSUpdater.UPDATER.mLastLocation.getLatitude()))
					&&
					((profile.limit_sw_lng <= GPSUpdater.UPDATER.mLastLocation.getLongitude())
					&& (profile.limit_ne_lng >= GPSUpdater.UPDATER.mLastLocation.getLongitude())))
				{
					SafeWebViewer.setFilteringEnabled(true);
				}
				else
				{
					SafeWebViewer.setFilteringEnabled(false);
				}
			}
			else
			{
				SafeWebViewer.setFilteringEnabled(true);
			}
		}
		
	}
	
	/**
	 * With locking disabled in preferences the lock always counts as passed. Otherwise the flag
	 * from setLockingStatus decides, and it starts false.
	 */
	public boolean isPassedLock()
	{
		boolean isEnableLocking = prefs.getBoolean(getString(R.string.securitysetting_enablelock_key), false);
		if(isEnableLocking == false)
		{
			return true;
		}
		return mIsPassedLock;
	}

	public void setLockingStatus(boolean a_isPassed)
	{
		mIsPassedLock = a_isPassed;
	}
	
	/**
	 * Linear search by URL string equality that returns the first match's index, or -1. With URLs
	 * [a, b, b], searching for b gives 1.
	 */
	public synchronized int getIndex(ArrayList<URLRecord> a_al, URLRecord a_item)
	{
		int iRet = -1;
		for(int i=0;i<a_al.size();i++)
		{
			URLRecord ri = a_al.get(i);
			if(ri.getURL().equals(a_item.getURL()))
			{
				iRet = i;
				break;
			}
		}
		return iRet;
	}
	public ArrayList<URLRecord> histories = new ArrayList<URLRecord>();
	/**
	 * Items with a null or blank URL or title are ignored. New items go to index 0, so the last
	 * element is the oldest, and it is dropped once the list holds more than 1000. A list of 1000
	 * grows to 1001; at 1001 one entry is removed before the add. The same URL can be added more
	 * than once.
	 */
	public synchronized void addHistory(URLRecord a_item)
	{
		if ((a_item == null) || (a_item.getURL() == null) || (a_item.getURL().trim().equals("")) ||
			(a_item.getTitle() == null) || (a_item.getTitle().trim().equals("")))
		{
			return;
		}
		if (histories.size() > MAXIMUM_HISTORY_COUNT)
		{
			URLRecord ri = histories.get(histories.size()-1);
			removeHistory(ri);
		}
		
		DatabaseHelper.DBError dberr = APP_DB.addHistoryItem(a_item);
		if (dberr != DatabaseHelper.DBError.DB_ERROR_FAILED)
			histories.add(0, a_item);		
	}
	/**
	 * The list changes only if the database removal does not report DB_ERROR_FAILED, which keeps
	 * the list and the database in step.
	 */
	public synchronized void removeHistory(URLRecord a_item)
	{
		DatabaseHelper.DBError dberr = APP_DB.removeHistoryItem(a_item);
		if (dberr != DatabaseHelper.DBError.DB_ERROR_FAILED)
			histories.remove(a_item);
	}
	public ArrayList<URLRecord> bookmarks = new ArrayList<URLRecord>();
	/**
	 * Uses the same validity rules as addHistory. A URL already present is updated in the database
	 * and moved to index 0. A new URL first trims the oldest entry when the list holds more than
	 * MAXIMUM_HISTORY_COUNT items.
	 */
	public synchronized void addBookmark(URLRecord a_item)
	{
		if ((a_item == null) || (a_item.getURL() == null) || (a_item.getURL().trim().equals("")) ||
			(a_item.getTitle() == null) || (a_item.getTitle().trim().equals("")))
		{
			return;
		}

		int nIdx = getIndex(bookmarks, a_item);
		if (nIdx == -1)
		{
			if (bookmarks.size() > MAXIMUM_HISTORY_COUNT)
			{
				URLRecord ri = bookmarks.get(bookmarks.size()-1);
				removeBookmark(ri);
			}
		}

		DatabaseHelper.DBError dberr = APP_DB.addOrUpdateBookmarkItem(a_item);
		if (dberr != DatabaseHelper.DBError.DB_ERROR_FAILED)
		{
			// An existing bookmark is moved to the front
			if (nIdx != -1)
				bookmarks.remove(nIdx);
			bookmarks.add(0, a_item);
		}
	}
	public synchronized void removeBookmark(URLRecord a_item)
	{
		DatabaseHelper.DBError dberr = APP_DB.removeBookmarkItem(a_item);
		if (dberr != DatabaseHelper.DBError.DB_ERROR_FAILED)
			bookmarks.remove(a_item);
	}
	public ArrayList<URLRecord> caches = new ArrayList<URLRecord>();	
}
