/*
 * Polls for the current child's profile on timer messages from RangerApp's event handler. start
 * schedules a first tick after 1 ms. Each tick requests the profile if a child id is set;
 * otherwise it schedules another tick a minute later. A received profile replaces the app's
 * profile and schedules the next tick in 60 s, and a failed request retries in 5 s.
 */
package com.peldaro.android.safe.Ranger.profile;

import android.content.Context;

import com.peldaro.android.safe.Ranger.RangerApp;
import com.peldaro.android.util.TimeEventListener;
import com.peldaro.android.web.feeder.base.HttpFeederListener;
import com.peldaro.android.web.feeder.base.HttpQueueItem;

public class Updater
{
    public static final int MONITORING_SCHEDULE_TIME = 60000; // unit: ms
    public static final int MONITORING_RETRY_TIME    = 5000;  // unit: ms

    /**
     * Created on first use; the Context from that first call is kept, and later contexts are
     * ignored.
     */
    private static Updater monitor = null;
    private Context mContext;
    
    /**
     * Handle of the pending timer message, passed to removeMessage by stop.
     */
    private Object mTimerObj;
 
    private Updater(Context context) {
        mContext = context;
    }

    public static Updater getInstance(Context context) {
        if (monitor == null) {
            monitor = new Updater(context);
        }
        return monitor;
    }

    public void start()
    {
        mTimerObj = RangerApp.APP.eventHandler.addRefreshTimeEventMessage(this,
                    mEventListener, 1);
    }

    /**
     * Clearing the handle also stops a reply still on its way from scheduling the next check.
     */
    public void stop()
    {
        if (mTimerObj != null)
            RangerApp.APP.eventHandler.removeMessage(mTimerObj);
        mTimerObj = null;
    }

    private TimeEventListener mEventListener = new TimeEventListener() {
        @Override
        public void onTimeEvent(int what, long type) {
            // A childID of 0 means no child is linked yet, so no request is sent and the check
            // repeats after MONITORING_SCHEDULE_TIME.
            if (RangerApp.APP.getProfile().childID > 0)
                ProfileFeeder.FEEDER.getProfile(mContext, mProfileUpdatedListener, RangerApp.APP.getProfile().childID);
            else
                mTimerObj = RangerApp.APP.eventHandler.addRefreshTimeEventMessage(this,
                         mEventListener, MONITORING_SCHEDULE_TIME);
        }
    };

    private HttpFeederListener mProfileUpdatedListener = new HttpFeederListener() {
        @Override
        public void onSuccess(HttpQueueItem item) {
            RangerApp.APP.setProfile((Profile)item.result);
            if (mTimerObj != null)
                mTimerObj = RangerApp.APP.eventHandler.addRefreshTimeEventMessage(this,
                        mEventListener, MONITORING_SCHEDULE_TIME);
        }

        public void onFailed(HttpQueueItem item) {
            if (mTimerObj != null)
                mTimerObj = RangerApp.APP.eventHandler.addRefreshTimeEventMessage(this,
                        mEventListener, MONITORING_RETRY_TIME);
        }
    };
}
