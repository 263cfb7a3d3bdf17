package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.location.Location;

import com.peldaro.android.util.GPSHandler;

/**
 * Asks RangerApp's GPSHandler for the location, keeps the last fix and re-evaluates location
 * filtering with each one.
 */
public class GPSUpdater {
	public static GPSUpdater UPDATER = null;
	public Location mLastLocation = null;
	private Activity mActivity;

	public static void init(Activity activity) {
		UPDATER = new GPSUpdater(activity);
	}

	private GPSUpdater(Activity activity) {
		mActivity = activity;
	}

	public void start() {
		RangerApp.mGPSHandler.getLocation(mActivity, new GPSHandler.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				mLastLocation = location;
				RangerApp.APP.updateFilteringByLocation();
			}
		});
	}
}
