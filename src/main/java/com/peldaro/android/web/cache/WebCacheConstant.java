package com.peldaro.android.web.cache;

public class WebCacheConstant {
	public static WebCacheConstant CONSTANT;
	// Characters that are replaced when building a cache file path
	public static final String SPECIAL_CHARS_IN_FILEPATH = "\\/:*?\"<>|,";
	public static final String APPLICATION_RES_CACHE_FOLDER = "cache/";
	/**
	 * The HTML and image folders sit under the cache folder, which FeederManager creates at
	 * startup.
	 */
	public static final String APPLICATION_RES_HTML_FOLDER = APPLICATION_RES_CACHE_FOLDER + "html/";
	public static final String APPLICATION_RES_IMAGE_FOLDER= APPLICATION_RES_CACHE_FOLDER + "image/";
	// The maximum length we handle for an URL path
	public static final int MAX_URL_PATH = 1024;
	
	// The module name
	public static String WEB_CACHE_MODULE_NAME = "WEB_CACHE";
}
