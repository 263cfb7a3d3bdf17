package com.peldaro.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.peldaro.android.safe.RangerTablet.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports locations through LocationResult, first from last-known fixes and then from live GPS and
 * network updates. All updates stop once a fix arrives.
 */
public class GPSHandler {
    //The minimum distance to change Updates in meters
    private static final float REFRESH_UPDATE_MIN_DISTANCE = 10;
    //The minimum time between updates in milliseconds
    private static final int REFRESH_UPDATE_MIN_MTIME = 1000;

    private LocationManager locationManager;
    private LocationResult locationResult;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    private Timer timer;
    private Activity mContext;
    Location mCurrLoc = null;

    /**
     * Always returns true. If neither provider is enabled, it shows a dialog and still starts
     * polling last-known fixes every second.
     */
    public boolean getLocation(Activity context, LocationResult result) {
        mContext = context;
        network_enabled = false;
        gps_enabled = false;
        
        //I use LocationResult callback class to pass location value from GPSHandler to user code.
        locationResult = result;
        if (locationManager == null) {
            locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        }

        // exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            network_enabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (!gps_enabled && !network_enabled) {
            // notify user
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            mContext).create();
                    // Setting Dialog Title
                    alertDialog
                            .setTitle(mContext
                                    .getResources()
                                    .getString(
                                            R.string.gps_on_title));

                    // Setting Dialog Message
                    alertDialog
                            .setMessage(mContext
                                    .getResources()
                                    .getString(
                                            R.string.gps_on_description));

                    // Setting OK Button
                    alertDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            mContext.getResources().getString(
                                    R.string.gps_ok),
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mContext.startActivity(intent);
                                dialog.dismiss();
                            }
                    });
                    
                    alertDialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            mContext.getResources().getString(
                                    R.string.gps_cancel),
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Declining to turn location on ends the whole process.
                                System.exit(0);
                            }
                    });

                        // Showing Alert Message
                    alertDialog.show();
                }
            });
        }

        // There is 3 mode to update GPS location:
        //  1. Get it from last entry.
        //  2. Get it from GPS device by using call back function.
        //  3. Get it from Network by using call back function.

        // 1. Get it from last entry.
        getLastLocation();
            
        // 2. Get it from GPS device by using call back function.
        if (gps_enabled)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                REFRESH_UPDATE_MIN_MTIME, REFRESH_UPDATE_MIN_DISTANCE, locationListenerGps);
                
        // 3. Get it from Network by using call back function.
        if (network_enabled)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                REFRESH_UPDATE_MIN_MTIME, REFRESH_UPDATE_MIN_DISTANCE, locationListenerNetwork);
        
        // gotLocation can run on this Timer's background thread as well as on the thread that
        // delivers the listener callbacks. A live fix cancels this timer.
        timer = new Timer();
        timer.schedule(new GetLastLocation(), 1000);
        return true;
    }

    /**
     * Prefers the newer of the GPS and network fixes, compared by getTime(). With neither fix,
     * mCurrLoc keeps its earlier value and no callback fires. Needs getLocation to have run first,
     * so that locationManager and the provider flags are set.
     */
    public Location getLastLocation() {
        Location net_loc = null, gps_loc = null;
        
        if (gps_enabled)
            gps_loc = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (network_enabled)
            net_loc = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // if there are both values use the latest one
        if (gps_loc != null && net_loc != null) {
            // On equal timestamps the network fix wins.
            if (gps_loc.getTime() > net_loc.getTime()) {
                mCurrLoc = gps_loc;
                locationResult.gotLocation(gps_loc);
            } else {
                mCurrLoc = net_loc;
                locationResult.gotLocation(net_loc);
            }

        } else if (gps_loc != null) {
            mCurrLoc = gps_loc;
            locationResult.gotLocation(gps_loc);
        }  else if (net_loc != null) {
            mCurrLoc = net_loc;
            locationResult.gotLocation(net_loc);
        }

        return mCurrLoc;
    }
    
    /**
     * The first GPS fix stops the polling timer and both live listeners.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationResult.gotLocation(location);
            timer.cancel();
            
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Mirrors the GPS listener: the first network fix stops the timer and both listeners.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationResult.gotLocation(location);
            timer.cancel();

            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    /**
     * Retries every second until a last-known fix exists, reading the provider flags again each
     * time, since location may be turned on meanwhile. Once a fix is found, it removes the live
     * listeners and ends the timer. A live fix cancels the timer, and then nothing is scheduled.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
            }
            getLastLocation();
            
            if (mCurrLoc != null) {
                locationManager.removeUpdates(locationListenerGps);
                locationManager.removeUpdates(locationListenerNetwork);
                timer.cancel();
            } else {
                try {
                    timer.schedule(new GetLastLocation(), 1000);
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Called once per reported fix, so one request can produce several calls: a last-known fix, a
     * live fix and later polled fixes.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
