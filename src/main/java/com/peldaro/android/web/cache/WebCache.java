/*
 * Base for caches that turn a resource type and name into a file path under the application's
 * cache folders. It also rewrites paths so they contain no special characters and are at most 256
 * characters long.
 */
package com.peldaro.android.web.cache;

import android.content.Context;

import com.peldaro.android.util.Utils;

import junit.framework.Assert;

public abstract class WebCache {
	protected Context mContext;
	private static final int MAX_CACHE_FILE_PATH_LEN = 256;
	
	protected WebCache(Context context) {
		mContext = context;
	}
	
	// Some special characters might exist in the file path and trim it
	// if excessively long
	protected void normalizePath(StringBuffer path) {
		Assert.assertTrue(null != path);
		for(int i=0; i<path.length(); i++) {
			char c = path.charAt(i);
			// indexOf gives -1 when c is not in the special set, so only listed characters change;
			// for example "a:b?c" becomes "a_b_c".
			if (-1 != WebCacheConstant.SPECIAL_CHARS_IN_FILEPATH.indexOf(c)) {
				path.setCharAt(i, '_');
			}
		}
		// For a 300-character path, the first 44 characters are deleted and the last 256 are kept.
		if (path.length() > MAX_CACHE_FILE_PATH_LEN) {
			// Keep only the trailing part of the path
			path.delete(0, path.length() - MAX_CACHE_FILE_PATH_LEN);
		}
	}
	
	public String getResourcePath(WebCacheableResourceType resType, String resName) {
		String resPath = null;
		switch (resType) {
		case WEB_CACHEABLE_RESOURCE_HTML:
			// For example, "page.html" gives "cache/html/page.html" before it goes to
			// Utils.getFilePath.
			resPath = WebCacheConstant.APPLICATION_RES_HTML_FOLDER + resName;
			break;
		case WEB_CACHEABLE_RESOURCE_IMAGE:
			resPath = WebCacheConstant.APPLICATION_RES_IMAGE_FOLDER + resName;
			break;
		default:
			Assert.assertTrue("Not supported cache type" != null);
		}
		return Utils.getFilePath(mContext, resPath);
	}
}
