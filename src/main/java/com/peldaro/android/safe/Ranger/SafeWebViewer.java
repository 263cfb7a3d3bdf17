/*
 * Hosts a RangerWebView with a loading bar inside a frame layout and routes every navigation
 * through its own view client. When filtering is on, each requested URL is posted to a URL-check
 * service, and the page is loaded only if the JSON reply says "allowed" or "rewrite". Otherwise
 * the failure path stops loading and shows a toast. When filtering is off, the URL is loaded
 * directly. Navigation events go to an optional WebViewerListener, and long-press menus on links,
 * images and e-mail addresses offer open, copy, download or send actions. Downloads use
 * DownloadManager, or on older platforms an AsyncTask with a progress dialog, and downloadFileName
 * is shared with the completion receiver and the task so the finishing notification can name the
 * file.
 */
package com.peldaro.android.safe.Ranger;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.Utils;
import com.peldaro.android.web.feeder.base.HttpFeeder;
import com.peldaro.android.web.feeder.base.HttpFeederListener;
import com.peldaro.android.web.feeder.base.HttpQueueItem;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SafeWebViewer extends FrameLayout 
{
	/**
	 * Static, so one switch covers every viewer instance; SafeWebViewClient reads it on each
	 * navigation to decide between checking the URL remotely and loading it straight away.
	 */
	public static boolean filteringEnabled = true;

	/**
	 * May stay null; every callback site checks it before calling.
	 */
	private WebViewerListener mListener;
	/**
	 * Menu item ids passed to menu.add and matched again in the shared click handler's switch.
	 */
	private static final int CONTEXT_MENU_OPEN = 11;
	private static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = 12;
	private static final int CONTEXT_MENU_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_COPY = 14;
	private static final int CONTEXT_MENU_SEND_MAIL = 15;
	private static final int CONTEXT_MENU_SHARE = 16;
	/**
	 * Created by downloadURL on the pre-Gingerbread path and then shown, updated and cancelled by
	 * DownloadFile, so it must be assigned before the task is executed.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Written by the one-shot WebViewClient installed during a long press, read right after the
	 * simulated key press, and cleared again.
	 */
	private String mUrl;
	/**
	 * Overwritten by every download request, so the completion notification always shows the name
	 * of the most recent one.
	 */
	private String downloadFileName;
	private RangerWebView mWVViewer;
	private ProgressBar mPBLoading;
	private SafeWebViewClient mClient;
	private SafeWebChromeClient mChromeClient;

	
	/**
	 * Inflates the layout, wires the touch, context-menu, download and long-click listeners,
	 * installs both clients, adds the inflated tree as the only child, and registers a
	 * download-complete receiver.
	 */
	public SafeWebViewer(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	    
	    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent and attached later by addView, so layout params from the XML
	    // root are not applied here.
	    View v = vi.inflate(R.layout.safe_webview, null);
	
	    mPBLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
	    mWVViewer = (RangerWebView) v.findViewById(R.id.wvViewer);

	    mWVViewer.setProgressBar(mPBLoading);
	    mWVViewer.requestFocus(View.FOCUS_DOWN);
	    // Takes focus on press and release so the page can receive keyboard input; returning false
	    // leaves the touch to the WebView for scrolling and clicks.
	    mWVViewer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) 
                {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) 
                    	v.requestFocus();
                    break;
                }
                return false;
            }
        });
	    // The reference is kept so the long-click code can put this client back after swapping in
	    // a temporary one.
	    mWVViewer.setWebViewClient(mClient = new SafeWebViewClient());
	    mWVViewer.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
	    {
	        // One handler serves every menu item; each item carries an Intent whose extras bundle
	        // holds the URL or address from the hit test.
	        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) 
	            {
	                // Items without an Intent are consumed (true) with no action.
	                if (item == null || item.getIntent() == null)
	                    return true;
	                Intent intent = item.getIntent();
	                Bundle b = intent.getExtras();
	                switch(item.getItemId())
	                {
	                case CONTEXT_MENU_OPEN:
	                    Log.i("CONTEXT_MENU_OPEN", "CONTEXT_MENU_OPEN");
                        if (null != b)
                        {
	                    	String url = b.getString(Constant.EXTRA_ID_URL);
	                    	navigateToUrl(url);
                        }
	                    break;
	                    
	                case CONTEXT_MENU_OPEN_IN_NEW_TAB:
	                    Log.i("CONTEXT_MENU_OPEN_IN_NEW_TAB", "CONTEXT_MENU_OPEN_IN_NEW_TAB");
	                    break;
	                case CONTEXT_MENU_DOWNLOAD:
	                    Log.i("CONTEXT_MENU_DOWNLOAD", "download");
	                    if (null != b)
                        {
                            String url = b.getString(Constant.EXTRA_ID_URL);
                            downloadURL(url);
                        }
	                    break;
	                case CONTEXT_MENU_COPY:
	                    Log.i("CONTEXT_MENU_COPY", "copy");
	                    if (null != b)
	                    {
	                        // Retrieve the url link and copy to clipboard
	                        String url = b.getString(Constant.EXTRA_ID_URL);
	                        Constant.copyTextToClipboard(
	                                mWVViewer.getContext(), 
	                                url, 
	                                mWVViewer.getContext().getString(R.string.Commons_UrlCopyToastMessage));
	                    }
	                    break;
	                case CONTEXT_MENU_SEND_MAIL:
	                    Log.i("CONTEXT_MENU_SEND_MAIL", "CONTEXT_MENU_SEND_MAIL");
	                    if (null != b)
	                    {
	                        // Send Mail
	                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
	                        emailIntent.setType("text/plain");  
	                        String url = b.getString(Constant.EXTRA_ID_URL);   
	                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { url });
	                        mWVViewer.getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	                    }
	                    break;
	                case CONTEXT_MENU_SHARE:
	                    Log.i("CONTEXT_MENU_SHARE", "CONTEXT_MENU_SHARE");
	                    break;
	                default:
	                    break;
	                }
	                return true;
	            }
	            
	            private void navigateToUrl(String url) 
	            {
	                mWVViewer.clearFocus();
	                if ((null != url) && (url.length() > 0))
	                {
	                    url = UrlUtils.isUrl(url) ? UrlUtils.checkUrl(url) : UrlUtils.getSearchUrl(mWVViewer.getContext(), url);
	                    mWVViewer.loadUrl(url);
	                }
	                
	            }

	        };
	        // Builds the menu from the WebView's hit test; getExtra() is the link, image URL or
	        // e-mail address, and it also becomes the menu header. Hit types not matched below add
	        // no items.
	        @Override 
	        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	        {
	            
	            WebView webview = (WebView) v;             
	            WebView.HitTestResult result = webview.getHitTestResult();
	            final int type = result.getType();
	            // Any of the four anchor types gets Open and Copy, both sharing the same Intent.
	            if(type == WebView.HitTestResult.ANCHOR_TYPE || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)           
	            { // Click on a link                  
	                Intent intent = new Intent();
	                Bundle bundle = new Bundle();
	                bundle.putString(Constant.EXTRA_ID_URL, result.getExtra());                    
	                intent.putExtras(bundle);
	                MenuItem item = menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.Main_MenuOpen).setOnMenuItemClickListener(
	                        handler);
	                    item.setIntent(intent);
	                menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyLinkUrl).setOnMenuItemClickListener(handler)
	                        .setIntent(intent);
	                menu.setHeaderTitle(result.getExtra());            
	                
	                
	            } 
                else if(type == WebView.HitTestResult.IMAGE_TYPE)
	            {
	                Intent intent = new Intent();
	                Bundle bundle = new Bundle();
	                bundle.putString(Constant.EXTRA_ID_URL, result.getExtra());                    
	                intent.putExtras(bundle);
	                
	                MenuItem item = menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.Main_MenuViewImage).setOnMenuItemClickListener(handler);
	                item.setIntent(intent);
	                menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyImageUrl).setOnMenuItemClickListener(handler)
	                                .setIntent(intent);
	                menu.add(0, CONTEXT_MENU_DOWNLOAD, 0, R.string.Main_MenuDownloadImage).setOnMenuItemClickListener(handler).setIntent(intent);
	                menu.setHeaderTitle(result.getExtra());
	            } 
	            else if (type == WebView.HitTestResult.EMAIL_TYPE) 
	            { 
	                Intent intent = new Intent();
	                Bundle bundle = new Bundle();
	                bundle.putString(Constant.EXTRA_ID_URL, result.getExtra());                    
	                intent.putExtras(bundle);
	                MenuItem item = menu.add(0, CONTEXT_MENU_SEND_MAIL, 0, R.string.Main_MenuSendEmail).setOnMenuItemClickListener(handler);
	                item.setIntent(intent);
	                menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyEmailUrl).setOnMenuItemClickListener(handler)
	                    .setIntent(intent);
	                menu.setHeaderTitle(result.getExtra());            
	            }
	        }
	    });
	    mWVViewer.setWebChromeClient(mChromeClient = new SafeWebChromeClient());
	    // Every download the page starts goes to downloadURL; user agent, content disposition,
	    // MIME type and length are not used.
	    mWVViewer.setDownloadListener(new DownloadListener() {     
	        public void onDownloadStart(String url, String userAgent,  
	                String contentDisposition, String mimetype,  
	                long contentLength)
	        {
	            downloadURL(url);
	            
	        }
	    }); 

		// For an image inside a link, a one-shot client is installed and a DPAD_CENTER press and
		// release are dispatched, so the WebView reports the link target through
		// shouldOverrideUrlLoading.
		mWVViewer.setOnLongClickListener(new View.OnLongClickListener() {
	        
	        public boolean onLongClick(View v) {
		        WebView webview = (WebView) v;
	            WebView.HitTestResult result = webview.getHitTestResult();

	            if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
	                // Returning true cancels that navigation, and the real client is restored at
	                // the same moment it captures the URL.
	                webview.setWebViewClient(new WebViewClient() {
	                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                        mUrl = url;
	                        view.setWebViewClient(mClient);
	                        return true;
	                    }
	                });
	                
	                KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
	                webview.dispatchKeyEvent(ke);
	                
	                ke = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
	                webview.dispatchKeyEvent(ke);

	                // The toast appears only when the URL was captured while the key events were
	                // being dispatched.
	                String urlText = mUrl;
	                if (urlText != null) {
	                    Toast.makeText(webview.getContext(), urlText,
	                                   Toast.LENGTH_SHORT).show();
	                }
	                // Cleared so a later long press cannot show a stale URL.
	                mUrl = null;
	            }

	            // Returning false leaves the long click unconsumed, so the context menu listener
	            // still builds its menu.
	            return false;
	        }
	    });

	    addView(v);
	    // Hidden until a page starts loading with filtering enabled.
	    mPBLoading.setVisibility(ProgressBar.GONE);
	    
	    // Reacts to every download-complete broadcast without checking the download id, and names
	    // the notification with the current downloadFileName.
	    BroadcastReceiver receiver = new BroadcastReceiver()
	    {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
	        notifyDownload(mWVViewer.getContext(),downloadFileName);
	      }
	    }
	    };
	    
	    // Must be assigned before any completion broadcast arrives, because notifyDownload uses it
	    // directly.
	    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mWVViewer.getContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	}
	
	public void setListener(WebViewerListener listener) {
	    mListener = listener;
	}
	
	public WebView getWebViewer()
	{
	    return mWVViewer;
	}
	
	/**
	 * Static, so the change applies to every viewer, including ones already created.
	 */
	public static void setFilteringEnabled(boolean enabled)
	{
	    filteringEnabled = enabled;
	}
	private NotificationManager notificationManager;
	/**
	 * Builds a notification with the app name as ticker, the given message as title and "Download
	 * complete" as text, sound on, auto-cancel when tapped.
	 */
	private void notifyDownload(Context context, String message) 
	{
	    int icon = R.drawable.ranger_72x72;
	    long when = System.currentTimeMillis();
	    CharSequence tickerText = context.getString(R.string.app_name);
	 
	    // The PendingIntent wraps an empty Intent, so the notification carries no target activity
	    // of its own.
	    PendingIntent contentIntent = PendingIntent.getActivity(getContext(),
	            0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
	 
	    @SuppressWarnings("deprecation")
		final Notification notification = new Notification(icon, tickerText,when);
	    notification.defaults=Notification.DEFAULT_SOUND;
	 
		notification.setLatestEventInfo(context, message,
	            "Download complete", contentIntent);
	 
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	 
	    // A fixed id means each new completion notification replaces the previous one instead of
	    // stacking.
	    int SERVER_DATA_RECEIVED = 99;
	    notificationManager.notify(SERVER_DATA_RECEIVED, notification);
	}
	public static boolean isFilteringEnabled()
	{
	    return filteringEnabled;
	}
	
	@SuppressLint("NewApi")
    private void downloadURL(String url)
	{
	    Toast.makeText(mWVViewer.getContext(), "Starting Download ...", Toast.LENGTH_SHORT).show();
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
	    {
	    	// If the URL has no '/' after position 0, this path keeps the previous
	    	// downloadFileName, whereas the DownloadManager path falls back to "Untitled".
	    	int lfile = url.lastIndexOf("/");
			if (lfile > 0) {
				downloadFileName = url.substring(lfile + 1);
			}
	    	// The dialog must exist before execute, because DownloadFile.onPreExecute shows it on
	    	// the UI thread.
	    	mProgressDialog = new ProgressDialog(mWVViewer.getContext());
	    	mProgressDialog.setTitle("Starting Download...");
	    	mProgressDialog.setMessage(downloadFileName);
	    	mProgressDialog.setIndeterminate(false);
	    	mProgressDialog.setMax(100);
	    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	final DownloadFile downloadFile = new DownloadFile();
	    	downloadFile.execute(url);
	    }else
	    {
	        DownloadManager.Request request = new DownloadManager.Request(
	                Uri.parse(url));
	    	int lfile = url.lastIndexOf("/");
	    	String nameFile = "Untitled";
			if (lfile > 0) {
				nameFile = url.substring(lfile + 1);
			}
		    request.setDescription(nameFile);
		    downloadFileName = nameFile;
		    // Saves into the shared public Downloads directory under the derived name.
		    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,nameFile);
	    
		    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
        // setShowRunningNotification is the pre-Honeycomb call; from Honeycomb on,
        // VISIBILITY_VISIBLE_NOTIFY_COMPLETED keeps the system notification visible during and
        // after the download.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            request.setShowRunningNotification(true);

        } else {

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );

        }
		    DownloadManager manager = (DownloadManager) mWVViewer.getContext()
		            .getSystemService(Context.DOWNLOAD_SERVICE);
		    // The returned id is not kept; completion is detected by the broadcast receiver
		    // registered in the constructor.
		    manager.enqueue(request);

	    }
	}
	
	 /**
	  * Progress callbacks are ignored; the loading bar is driven by the view client's page
	  * callbacks.
	  */
	 class SafeWebChromeClient extends  WebChromeClient {

		 @Override
	     public void onProgressChanged(WebView view, int newProgress) 
	     {
	     }
	     
	 }
	 
	/**
	 * Intercepts every navigation and, with filtering on, acts as the HttpFeederListener for the
	 * URL check. onSuccess loads an approved or rewritten URL, and the onFailed overloads stop
	 * loading and show a toast. loadingFinished and redirect track whether a navigation began
	 * before the previous page finished, so history records only the final page.
	 */
	public class SafeWebViewClient extends WebViewClient implements HttpFeederListener
	{
	    /**
	     * Holds the URL being navigated to; onSuccess replaces it with the URL carried back in the
	     * item's tag.
	     */
	    private String mURL;
	    boolean loadingFinished = true;
	    boolean redirect = false;
	    
	    
	    /**
	     * Always returns true, so the WebView never loads on its own. Loading happens only through
	     * parentLoadUrl, either after the check succeeds or directly when filtering is off.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(final WebView view, String url) 
	    {
		    Log.d(Constant.app_name, "shouldOverrideUrlLoading: " + url);
		    // The bundled asset URL is swapped for the current page URL, so it is checked and
		    // reloaded instead of the asset.
		    if(! url.equalsIgnoreCase("file:///android_asset/webkit/"))
	        {
	            mURL = url;
	        }
	        else
	        {
	            mURL = view.getUrl();
	 		    url =view.getUrl();
	        }
		    
		    // A new navigation before the previous page finished counts as a redirect, which keeps
		    // the intermediate page out of history.
		    if(!loadingFinished)
	        {
	            redirect = true;
	        }
		    
		    loadingFinished = false;
	        if(filteringEnabled)
	        {
	            try {
	              
	                // A malformed URL throws here and reaches the catch block, which stops loading
	                // and shows the connection-failed toast.
	                URI uri = new URI(url);
	            
	                ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
	                parms.add(new BasicNameValuePair("userId", String.valueOf(RangerApp.APP.getProfile().childID)));
	                parms.add(new BasicNameValuePair("URL", uri.toString()));
	                parms.add(new BasicNameValuePair("page", "urlcheck"));

	                // This client is passed as the listener, and the URL travels with the request;
	                // onSuccess reads it back from item.tag.
	                HttpFeeder.FEEDER.getResponseStrForPostMethod(
                            new URL(Constant.WEB_URLCHECK_API_URL), 
                            parms, 
                            this, 
                            url, 
                            false, 
                            false);
	                
	                // If it is a vnd.youtube URL, then an activity for youtube app will trigger
	                if(url.startsWith("vnd.youtube:"))
	                {
	                    // A vnd.youtube URL with a query, e.g. "vnd.youtube:abc?x=1", is reduced
	                    // to "vnd.youtube:abc" and handed to an external activity. Returning here
	                    // also skips the loading bar. Without a '?', it falls through and
	                    // onSuccess does not load it either.
	                    int n = url.indexOf("?");
	                    if (n>0)
	                    {
		                    Intent ut = new Intent(Intent.ACTION_VIEW);
                            ut.setData(Uri.parse("vnd.youtube:"+url.substring("vnd.youtube:".length(),n)));
                            SafeWebViewer.this.getContext().startActivity(ut);
                            return true;
	                    }
	                }
                
	            } catch (Exception e) {
	                onFailed((HttpQueueItem) null);
	                return true;
	            } 
    
	            // Stays visible until onPageFinished or one of the onFailed methods hides it.
	            mPBLoading.setVisibility(ProgressBar.VISIBLE);
	    
	        }
	        else
	        {
	            // With filtering off, the listener hears of the navigation first, then the URL is
	            // loaded without any check.
	            if(mListener != null)
	            {
	                mListener.shouldOverrideUrlLoading(
	                        SafeWebViewer.this.getWebViewer(), 
	                        mURL);
	            }

	            ((RangerWebView)SafeWebViewer.this.getWebViewer()).parentLoadUrl(mURL);
	        }
	        return true;
	    }
	    

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) 
	    {	
	        Log.d(Constant.APP_NAME, "onPageStarted: " + url);
	        loadingFinished = false;
	        // YouTube scheme URLs are not reported to the listener as page starts.
	        if(mListener != null && !url.startsWith("vnd.youtube:"))
	        {
		        mListener.onPageStarted(view, url);
	        }
	        
	        if(SafeWebViewer.filteringEnabled)
	        {
	            mPBLoading.setVisibility(ProgressBar.VISIBLE);
	        }
	        
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
	        // The progress value is only logged.
	        int loadProgress = SafeWebViewer.this.getWebViewer().getProgress();
	        Log.d(Constant.APP_NAME, "onPageFinished: " + url + ", " + loadProgress);
	        // Trace for A redirecting to B: the navigation to B arrives while A is loading and
	        // sets redirect; A's finish clears redirect without recording; B's finish sees both
	        // flags clear and adds B to history.
	        if(!redirect){
	            loadingFinished = true;
	        }
	        
	        if(loadingFinished && !redirect){
	            if(!url.startsWith("vnd.youtube:")) {
					RangerApp.APP.addHistory(new URLRecord(url, view
							.getTitle(), Utils.getTimeMilis()));
				}
	            if(SafeWebViewer.filteringEnabled)
	            {
	                mPBLoading.setVisibility(ProgressBar.GONE);
	            }
	           
	        }
	        else{ //redirect
	            redirect = false;
	        }
	        
	          
	        // The listener is told of every finish, including intermediate redirect pages that
	        // history skipped.
	        if(mListener != null)
	        {
	            mListener.onPageFinished(view, url);
	        }
	        
	    }
	    
	    /**
	     * Expects JSON with responseCode, responseMessage and responseValue; a missing key throws
	     * JSONException and lands in onFailed(msg). For example,
	     * {"responseCode":"ok","responseValue":"rewrite","URL":"…"} loads the supplied URL
	     * instead.
	     */
	    @Override
	    public void onSuccess(HttpQueueItem item) {
	        // Check the result object for the URL that was sent with it
	        mURL = (String) item.tag;
	        String resp = ((StringBuffer) item.result).toString();
			String msg = "";
			try {
				JSONObject jObj = new JSONObject(resp);
				
				String responseCode = jObj.getString("responseCode");
				msg = jObj.getString("responseMessage");
				String responseValue = jObj.getString("responseValue");
				
				if(responseCode.equals("ok"))
				{
				    if(responseValue.equals("allowed"))
				    {
				        // The bundled asset URL is loaded but not reported to the listener.
				        if(mListener != null
		                        && !mURL.equals("file:///android_asset/webkit/") )
	                    {
				            mListener.shouldOverrideUrlLoading(
	                                SafeWebViewer.this.getWebViewer(), 
	                                mURL); 
	                    }
					    // YouTube scheme URLs are never loaded into the WebView here.
					    if(!mURL.startsWith("vnd.youtube:"))
					    {
	                        mURL = SafeWebBrowser.makeSafeSelfURL(mURL);
					        ((RangerWebView)SafeWebViewer.this.getWebViewer()).parentLoadUrl(mURL);
					    }

					}
					else if(responseValue.equals("blocked"))
					{
					    // Throwing routes a block to the same handler as a malformed reply, which
					    // shows the server's responseMessage as the toast.
					    throw new Exception();
					}
					else if(responseValue.equals("rewrite"))
					{
						// The rewrite reply's URL field replaces the requested URL, and it is what
						// the listener hears about and what gets loaded.
						mURL = jObj.getString("URL");
	                    if(mListener != null)
	                    {
	                        mListener.shouldOverrideUrlLoading(
									SafeWebViewer.this.getWebViewer(),
	                                mURL); 
	                    }
						mURL = SafeWebBrowser.makeSafeSelfURL(mURL);
						((RangerWebView)SafeWebViewer.this.getWebViewer()).parentLoadUrl(mURL);
					}
					else
					{
					    // Any responseValue other than allowed, blocked or rewrite is treated like
					    // a block.
					    throw new Exception();
					}
				}
				else 
				{
					// Any responseCode other than "ok" is also treated as a failure.
					throw new Exception();
				}
	        } catch (Exception e) {
	           onFailed(msg);
	        }
	        
	    }
	    /**
	     * The item argument is not read, which is why shouldOverrideUrlLoading can pass null. It
	     * stops loading, shows the generic connection-failed toast and hides the loading bar.
	     */
	    @Override
	    public void onFailed(HttpQueueItem item) {
	        SafeWebViewer.this.getWebViewer().stopLoading();
	        
	        Toast.makeText(getContext(), R.string.connection_failed, Toast.LENGTH_LONG).show();
	        mPBLoading.setVisibility(View.GONE);
	        
	    }
	    /**
	     * msg is the server's responseMessage, or empty when the reply failed to parse before that
	     * field was read.
	     */
	    public void onFailed(String msg) {
	        SafeWebViewer.this.getWebViewer().stopLoading();
	        
	        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	        mPBLoading.setVisibility(View.GONE);
	        
	    }
			

	}
	 
	/**
	 * Used only below Gingerbread. It streams the URL into /sdcard under downloadFileName, reports
	 * percentage progress to mProgressDialog, and returns null on success or the exception text on
	 * failure.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... sUrl)
		{
			try {
	    	    URL url = new URL(sUrl[0]); //File Url.
	    	    // This connection supplies the content length; the body itself is read through
	    	    // url.openStream.
	    	    URLConnection connection = url.openConnection();
	    	    connection.connect();
	    	    // this will be useful to display download percentage
	    	    // might be -1: server did not report the length
	    	    int fileLength = connection.getContentLength();
	    	    // download the file
	    	    InputStream input = new BufferedInputStream(url.openStream());	    	   
	    	    OutputStream output = new FileOutputStream("/sdcard/"+downloadFileName);
	    	    byte data[] = new byte[1024];
	    	    long total = 0;
	    	    int count;
	    	    while ((count = input.read(data)) != -1)
	    	    {
	    	        total += count;
	    	        // publishing the progress....
	    	        if (fileLength > 0)
	    	            publishProgress((int) (total * 100 / fileLength));
	    	        output.write(data, 0, count);
	    	    }
	    	    output.flush();
	    	    output.close();
	    	    input.close();
	    	} catch (Exception e) {
	    	    // Any exception ends the download and is returned as text, which makes
	    	    // onPostExecute skip the completion notification.
	    	    return e.toString();
	    	}
			return null;

		}
		 @Override
		 protected void onPreExecute() {
		        super.onPreExecute();
		        // Runs on the UI thread before doInBackground, so mProgressDialog must already be
		        // set by downloadURL.
		        mProgressDialog.show();
		    }
		 
		 @Override
		    protected void onProgressUpdate(Integer... progress) {
		        super.onProgressUpdate(progress);
		        mProgressDialog.setProgress(progress[0]);
		    }

		    @Override
		    protected void onPostExecute(String result) {
		        // The dialog is closed on both success and failure; only a null result triggers
		        // the notification.
		        mProgressDialog.cancel();
		        if (result == null)
		            notifyDownload(mWVViewer.getContext(),downloadFileName);
		    }
	}
	 

}
