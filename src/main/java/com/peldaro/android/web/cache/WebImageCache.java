package com.peldaro.android.web.cache;

import android.content.Context;

/**
 * The cache of image resources; init makes its one instance.
 */
public class WebImageCache extends WebCache {
	public static WebImageCache CACHE;

	public static void init(Context context) {
		CACHE = new WebImageCache(context);
	}

	private WebImageCache(Context context) {
		super(context);
	}
}
