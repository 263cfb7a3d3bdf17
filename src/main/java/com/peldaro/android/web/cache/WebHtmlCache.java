package com.peldaro.android.web.cache;

import android.content.Context;

/**
 * The cache of html resources; init makes its one instance.
 */
public class WebHtmlCache extends WebCache {
	public static WebHtmlCache CACHE;

	public static void init(Context context) {
		CACHE = new WebHtmlCache(context);
	}

	private WebHtmlCache(Context context) {
		super(context);
	}
}
