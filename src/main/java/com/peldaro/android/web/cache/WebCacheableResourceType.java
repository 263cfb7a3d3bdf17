package com.peldaro.android.web.cache;

/**
 * Selects which cache subfolder getResourcePath puts a resource name under.
 */
public enum WebCacheableResourceType {
	// Raw HTML for certain part of a website
	WEB_CACHEABLE_RESOURCE_HTML,
	// Images, PNG, GIF and such
	WEB_CACHEABLE_RESOURCE_IMAGE,
}
