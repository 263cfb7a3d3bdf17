/*
 * Keeps one process-wide manager in a static field. init builds it, which calls Utils.ensureDir on
 * the cache folder and then initializes the image, HTTP and XML feeders, in that order, with the
 * same Context.
 */
package com.peldaro.android.web.feeder.base;

import android.content.Context;

import com.peldaro.android.util.Utils;
import com.peldaro.android.web.cache.WebCacheConstant;

public class FeederManager {
	public static FeederManager MANAGER;
	private Context mContext;
	public HttpFeeder httpFeeder;
	
	public static boolean isInitialized() {
		return (null != MANAGER);
	}
	
	public static void init(Context context) {
		// Calling init again replaces MANAGER and repeats all feeder setup.
		MANAGER = new FeederManager(context);
	}
	
	private FeederManager(Context context) {
		mContext = context;
		ensureCacheDir();
		ImageFeeder.init(context);
		HttpFeeder.init(context);
		XMLFeeder.init(context);
	}
	
	private void ensureCacheDir() {
		Utils.ensureDir(mContext, WebCacheConstant.APPLICATION_RES_CACHE_FOLDER);
	}
}
