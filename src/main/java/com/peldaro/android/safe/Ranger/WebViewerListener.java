/*
 * Callbacks SafeWebViewer sends its owner for each navigation, page start and page finish.
 */
package com.peldaro.android.safe.Ranger;

import android.webkit.WebView;

public interface WebViewerListener {

	public boolean shouldOverrideUrlLoading(WebView view, String url);
	public void onPageStarted(WebView view, String url);
	public void onPageFinished(WebView view, String url);
	
}
