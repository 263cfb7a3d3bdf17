package com.peldaro.android.util;

/**
 * Called on the main thread when a timed event of TimeEventManager is due.
 */
public interface TimeEventListener {
	void onTimeEvent(int what, long type);
}
