/*
 * Runs as an Android service that, while the lock setting in RangerApp's preferences is on, polls
 * the running processes from a background thread about every half second. When a foreground
 * process's first package starts with an entry of the denied list, it launches SplashScreen with
 * the force-lock extra. onCreate sets the static APP and APP_CONTEXT, starts the Updater through
 * preLoad, then starts the thread. onDestroy clears the running flag shared with the thread and
 * joins it. PInfo carries the label, package name, version and icon looked up for a package.
 */
package com.peldaro.android.safe.Ranger;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import com.peldaro.android.safe.Ranger.profile.Updater;
import com.peldaro.android.safe.RangerTablet.R;

import java.util.List;

public class RangerService extends Service {
    public Updater mUpdater;
    /**
     * Static handles to the live service, set in onBind and onCreate; onDestroy clears APP but
     * leaves APP_CONTEXT as it is.
     */
    public static RangerService APP;
    public static Context APP_CONTEXT;

    /**
     * Non-static inner class, so a PInfo can only be created through a RangerService instance and
     * keeps a reference to it.
     */
    public class PInfo {
        private boolean isSigned = false;
        public String appname = "";
        public String pname = "";
        public String versionName = "";
        public int versionCode = 0;
        public boolean checked = false;
        public Drawable icon;
        private PackageInfo packageInfo;

        public void prettyPrint() {

        }

        public void setChecked(boolean p) {
            this.checked = p;
        }

        public boolean getChecked() {
            return this.checked;
        }

        public void setPackageInfo(PackageInfo p) {
            this.packageInfo = p;
        }

        public PackageInfo getPackageInfo() {
            return this.packageInfo;
        }

        /**
         * Two PInfo are equal when their pname strings match; label, versions, icon and checked
         * state are ignored.
         */
        public boolean equals(Object p) {
            if (p instanceof PInfo) {
                return ((PInfo) p).pname.equals(this.pname);
            } else
                return false;
        }

        /**
         * Returns the label, so anything that renders a PInfo through toString shows the app name.
         */
        public String toString() {
            return appname;
        }

        public boolean isSigned() {
            return isSigned;
        }

        public void setSigned(boolean isSigned) {
            this.isSigned = isSigned;
        }
    }


    /**
     * Returning null means clients cannot bind; the service does its work only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        APP = this;
        APP_CONTEXT = this;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        APP = this;
        APP_CONTEXT = this;
        initService();
        startService();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Clearing mIsRunning ends the loop after its current sleep, which takes up to about 1.5 s.
     * join() then blocks until the thread has finished. APP is cleared and the Updater stopped, so
     * the service starts both again when the app or a boot needs it.
     */
    @Override
    public void onDestroy() {
        APP = null;
        if (mUpdater != null)
            mUpdater.stop();
        if (mThread != null) {
            mIsRunning = false;

            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void initService() {
        preLoad();
    }

    /**
     * The Updater is fetched and started only when APP_CONTEXT is set. onCreate sets it first, so this always
     * runs there.
     */
    public void preLoad() {
        if (APP_CONTEXT != null) {
            mUpdater = Updater.getInstance(this);
            mUpdater.start();
        }
    }

    public void startService() {


        // Each call creates a fresh thread, and mThread keeps only the latest one, which is the
        // one onDestroy joins.
        mThread = new Thread(new BackgroundRunnable());
        // Set before the thread starts, so an onDestroy that comes first is not undone.
        mIsRunning = true;
        mThread.start();

    }

    private class BackgroundRunnable implements Runnable {
        public BackgroundRunnable() {
        }

        @Override
        public void run() {
            // mIsRunning is volatile, so the false written by onDestroy on the main thread is seen
            // here on the next pass.
            while (mIsRunning) {
                try {
                    // The preference is read on every pass, so toggling the lock takes effect
                    // within one cycle; a missing key reads as false, and a null RangerApp.APP
                    // throws into the outer catch, so the loop just sleeps and retries.
                    boolean isEnabledKey = RangerApp.APP.prefs.getBoolean(getString(R.string.securitysetting_enablelock_key), false);
                    if (isEnabledKey) {
                        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                        boolean isFound = false;
                        // Look for a denied browser running in the foreground
                        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                            try {
                                // Only foreground processes are checked, and only the first
                                // package in each process's pkgList.
                                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    // getInfoFromPackageName returns null for an unknown package;
                                    // reading pname then throws, the inner catch handles it, and
                                    // that process is skipped.
                                    PInfo appInfo = getInfoFromPackageName(appProcess.pkgList[0], RangerApp.APP);
                                    if (isDeniedPackage(appInfo.pname)) {
                                        isFound = true;
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                        if (isFound == true) {
                            if (RangerApp.APP != null) {
                                Intent newIntent = new Intent(RangerService.this, SplashScreen.class);
                                // A service has no activity task of its own, so starting an
                                // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                newIntent.putExtra(SplashScreen.PARM_FORCE_LOCK, true);
                                startActivity(newIntent);
                                // This one-second sleep plus the 500 ms below spaces repeated lock
                                // launches about 1.5 s apart while a denied app stays in front.
                                Thread.sleep(1000);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The reference is cleared once the loop ends, so a later onDestroy finds no thread to
            // join.
            mThread = null;
        }

        /**
         * Looks the package up with GET_PERMISSIONS and fills a new PInfo from its label, name,
         * versions and icon; returns null when the package manager doesn't know the name, so
         * callers must handle null.
         */
        public PInfo getInfoFromPackageName(String pkgName, Context context) {
            PackageInfo p = null;
            PInfo newInfo = new PInfo();
            try {
                p = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);

                newInfo.appname = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
                newInfo.pname = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;
                newInfo.icon = p.applicationInfo.loadIcon(context.getPackageManager());

                newInfo.setPackageInfo(p);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                newInfo = null;
            }
            return newInfo;
        }


    }

    private Thread mThread;


    private String mDeniedPackageList[] = {"com.android.chrome",
            "com.android.browser",
            "com.opera.mini.android",
            "mobi.mgeek.TunnyBrowser",
            "org.mozilla.firefox",
            "com.skyfire.browser",
            "sui.mRelease"};

    /**
     * Matching is by prefix: a name counts as denied when it starts with any entry, so
     * "org.mozilla.firefox_beta" matches "org.mozilla.firefox"; a null name throws.
     */
    private boolean isDeniedPackage(String pkgname) {
        boolean isDenied = false;

        for (String entry : mDeniedPackageList) {
            if (pkgname.startsWith(entry) == true) {
                isDenied = true;
                break;
            }
        }

        return isDenied;
    }

    private volatile boolean mIsRunning = false;


}
