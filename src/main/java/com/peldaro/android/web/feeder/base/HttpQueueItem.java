/*
 * Plain record for one queued HTTP request: a GET flag, the URL, POST parameters, a listener and a
 * cache flag, plus fields for the result and a caller tag.
 */
package com.peldaro.android.web.feeder.base;

import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpQueueItem {
	public boolean isGet;
	public URL reqURL;
	public List<NameValuePair> postParms;
	public HttpFeederListener listener;
	public boolean useCache;
	public Object result;
	public Object tag;
	/**
	 * The constructor does not set this field, so it starts as null.
	 */
	public Exception e;
	
	public HttpQueueItem(boolean isGet, URL reqURL,
			List<NameValuePair> postParms, HttpFeederListener listener,
			boolean useCache, Object result, Object tag) {
		this.isGet = isGet;
		this.reqURL = reqURL;
		this.postParms = postParms;
		this.listener = listener;
		this.useCache = useCache;
		this.result = result;
		this.tag = tag;
	}
}
