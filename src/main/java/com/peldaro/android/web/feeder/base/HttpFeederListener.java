package com.peldaro.android.web.feeder.base;

/**
 * Receives a finished HttpQueueItem on the main thread: its result on success, its exception e on
 * failure.
 */
public interface HttpFeederListener {
	void onSuccess(HttpQueueItem item);
	void onFailed(HttpQueueItem item);
}
