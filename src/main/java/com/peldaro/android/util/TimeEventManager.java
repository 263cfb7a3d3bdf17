package com.peldaro.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs one-shot timed events on the main thread. Each event is a handle that removeMessage takes
 * to cancel it before it is due.
 */
public class TimeEventManager {
	public static final int EVENT_REFRESH = 1;
	private static TimeEventManager MANAGER = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized TimeEventManager safeGetEventManager() {
		if (MANAGER == null) {
			MANAGER = new TimeEventManager();
		}
		return MANAGER;
	}

	/**
	 * Calls listener.onTimeEvent(EVENT_REFRESH, delayMs) once, delayMs from now. The owner is the
	 * message token.
	 */
	public Object addRefreshTimeEventMessage(Object owner, final TimeEventListener listener, final int delayMs) {
		Runnable event = new Runnable() {
			public void run() {
				listener.onTimeEvent(EVENT_REFRESH, delayMs);
			}
		};
		mHandler.postAtTime(event, owner, SystemClock.uptimeMillis() + delayMs);
		return event;
	}

	public void removeMessage(Object handle) {
		mHandler.removeCallbacks((Runnable) handle);
	}
}
