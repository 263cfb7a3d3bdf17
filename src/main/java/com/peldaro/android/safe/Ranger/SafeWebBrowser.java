/*
 * Runs one browsing window as an Android activity, with a SafeWebViewer showing pages surrounded
 * by an address field, a search field, a history suggestion list and two sliding drawers. Typed
 * addresses, search keys, history taps and http or https intent data pass through makeSafeSelfURL
 * before loading, which appends the first matching site's query from SafeQuery.safeQueries. The
 * shown window is a URLRecord from the app-wide RangerApp.APP.caches list, and the viewer
 * callbacks keep its URL and title, the address field and the title label in step. Handlers change
 * mViewMode or shared state and then call onUpdateUI, which redraws controls from that state.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.peldaro.android.safe.Ranger.filtering.SafeQuery;
import com.peldaro.android.safe.Ranger.filtering.SafeQueryItem;
import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

/**
 * The activity implements the touch, click, text, item, focus and viewer listener interfaces
 * itself, so one instance receives events from every control wired in onCreate. Handlers tell the
 * sources apart by comparing the view against the fields.
 */
public class SafeWebBrowser extends Activity 
	implements View.OnTouchListener, View.OnClickListener, WebViewerListener, TextWatcher, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

	/**
	 * Intent extra keys read in onCreate: VISIT_URL is a page to open, and VISIT_WINDOW_IDX is an
	 * index into RangerApp.APP.caches.
	 */
	public static final String  VISIT_URL = "visit_url";
	public static final String  VISIT_WINDOW_IDX = "visit_window_idx";
	/**
	 * Values held in mViewMode and read by onUpdateUI. Address mode swaps the page for the history
	 * list, and search mode hides the address field and shows the engine-setting button.
	 */
	private static final int    ADDRESS_MODE = 1;
	private static final int    SEARCH_MODE = 2;
	private static final int    NONE_MODE = 0;

    /**
     * Window-button backgrounds: entry n-1 is used when n windows are cached, so the nine entries
     * cover one to nine windows.
     */
    private static final int[] winImages = {
    	R.drawable.sq4_1,
    	R.drawable.sq4_2,
    	R.drawable.sq4_3,
    	R.drawable.sq4_4,
    	R.drawable.sq4_5,
    	R.drawable.sq4_6,
    	R.drawable.sq4_7,
    	R.drawable.sq4_8,
    	R.drawable.sq4_9
    };

	/**
	 * Stores the start page and the last visited page, which is written when a page finishes, on
	 * the home-page menu item, on a Back exit and on destroy.
	 */
	private HistoryPreferences historyPreferences;
	
	private LinearLayout mLLToolbar;
	private TextView     mTVTitle;
	private EditText     mETAddress;
	private Button       mBtnAddressX;
    private EditText     mETSearch;
    private Button       mBtnSearchX;
    private Button       mBtnCancel;
    private Button       mBtnSetting;
    
    /**
     * mCurrWindowIndex stays -1 when the intent names no window; mCurrWindow is the cached record
     * that the page callbacks keep updating.
     */
    private int          mViewMode = NONE_MODE;
    private int          mCurrWindowIndex = -1;
    private URLRecord    mCurrWindow;
    private String       visitURL = null;
    
    private FrameLayout  mFLWebViewer;
    private ListView     mLVHistory;
    private HistoryAdapter mHistoryAdapter;
    private SafeWebViewer mWebViewer;
    private SlidingDrawer mDrawer;

    private FrameLayout mFLToolPrev;
    private FrameLayout mFLToolNext;
    private FrameLayout mFLToolAdd;
    private FrameLayout mFLToolBookmark;
    private FrameLayout mFLToolWindow;
    private FrameLayout mFLToolBack;

    private Button       mBtnToolPrev;
    private Button       mBtnToolNext;
    private Button       mBtnToolAdd;
    private Button       mBtnToolBookmark;
    private Button       mBtnToolWindow;
    private Button       mBtnToolBack;

    private Button       mBtnSlideGoogle;
    private Button       mBtnSlideWiki;
    private Button       mBtnSlideYahoo;
    private Button       mBtnSlideCancel;

    private SlidingDrawer mBookmarkDrawer;
    private Button       mBtnSlideLink;
    private Button       mBtnSlideAddBookmark;
    private Button       mBtnSlideBookmarkCancel;

    private FrameLayout  mFLAddress;
    private FrameLayout  mFLSearch;
    
    /**
     * The key the quick-search list was last built for; null means the list holds every history
     * record.
     */
    private String 	     mSearchKey = null;
    /**
     * Backing list shared by reference with mHistoryAdapter; it is cleared and refilled in place,
     * so notifyDataSetChanged is enough to redraw the list.
     */
    private ArrayList<URLRecord> mQuickSearchList = new ArrayList<URLRecord>();

    /**
     * Pressing the keyboard action in the address field stores the raw text on the window, hides
     * the keyboard and visits the page. Returning false leaves the field's default action handling
     * in place.
     */
    private TextView.OnEditorActionListener mAddressPerformedListener = new TextView.OnEditorActionListener() {
    	@Override
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		String url = v.getText().toString();
    		mCurrWindow.setURL(url);
    		InputMethodManager imManager = (InputMethodManager) getSystemService(
    				Context.INPUT_METHOD_SERVICE
    			);
    		imManager.hideSoftInputFromWindow(mETAddress.getWindowToken(), 0);
    		try {
    			// Text that parses as a URL is normalised by the round trip. Text without a
    			// scheme, such as "example.com", throws and is passed on unchanged.
    			url = new URL(url).toString();
    		} catch (MalformedURLException e) {
    		}
    		visitPage(url);
    		return false;
    	}
    };

    /**
     * Turns the search text into an engine URL for the current RangerApp.APP.searchMode and loads
     * it like an address.
     */
    private TextView.OnEditorActionListener mSearchPerformedListener = new TextView.OnEditorActionListener() {
    	@Override
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		String key = v.getText().toString();
    		InputMethodManager imManager = (InputMethodManager) getSystemService(
    				Context.INPUT_METHOD_SERVICE
    			);
    		imManager.hideSoftInputFromWindow(mETSearch.getWindowToken(), 0);
    		String url = getSearchURL(key);
    		visitPage(url);
    		return false;
    	}
    };
    
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.browser);
		historyPreferences = new HistoryPreferences(SafeWebBrowser.this);
		  
		visitURL = "";
		// With no extras visitURL stays empty. With extras that lack VISIT_URL, getString returns
		// null.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			visitURL = bundle.getString(VISIT_URL);
			
			mCurrWindowIndex = bundle.getInt(VISIT_WINDOW_IDX, -1);
		}
		
		// With index -1, window 0 is used, so caches must already hold a record. For an index past
		// the end, for example 3 with two cached windows (2 >= 4 is false), a default record is
		// appended and the index becomes the new last slot, 2.
		if (mCurrWindowIndex == -1) {
			mCurrWindow = RangerApp.APP.caches.get(0);
		} else {
			if (RangerApp.APP.caches.size() >= mCurrWindowIndex + 1)
				mCurrWindow = RangerApp.APP.caches.get(mCurrWindowIndex);
			else {
				URLRecord urlRecord = new URLRecord("http://www.google.com", "Google", new Date().getTime());
				RangerApp.APP.caches.add(urlRecord);
				mCurrWindowIndex = RangerApp.APP.caches.size() - 1;
				mCurrWindow = urlRecord;
			}
		}
		mCurrWindow.setURL(visitURL);

		mLLToolbar = (LinearLayout) findViewById(R.id.llToolbar);
		mTVTitle = (TextView) findViewById(R.id.tvTitle);
		mFLAddress = (FrameLayout) findViewById(R.id.flAddress);
		mETAddress = (EditText) findViewById(R.id.etAddress);
		mBtnAddressX = (Button) findViewById(R.id.btnAddressX);
		
		mFLSearch = (FrameLayout) findViewById(R.id.flSearch);
		mETSearch = (EditText) findViewById(R.id.etSearch);
		mBtnSearchX = (Button) findViewById(R.id.btnSearchX);
		
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mBtnSetting = (Button) findViewById(R.id.btnSetting);
		
		mFLWebViewer = (FrameLayout) findViewById(R.id.flWebViewer);
		mLVHistory = (ListView) findViewById(R.id.lvHistory);
		mWebViewer = (SafeWebViewer) findViewById(R.id.wvViewer);
		
		mDrawer = (SlidingDrawer) findViewById(R.id.share_sliding_drawer);
		mBtnToolPrev = (Button) findViewById(R.id.btnPrev);
		mBtnToolNext = (Button) findViewById(R.id.btnNext);
		mBtnToolAdd = (Button) findViewById(R.id.btnAdd);
		mBtnToolBookmark = (Button) findViewById(R.id.btnBookmark);
		mBtnToolWindow = (Button) findViewById(R.id.btnWindow);
		mBtnToolBack = (Button) findViewById(R.id.btnBack);

		mFLToolPrev = (FrameLayout) findViewById(R.id.flPrev);
		mFLToolNext = (FrameLayout) findViewById(R.id.flNext);
		mFLToolAdd = (FrameLayout) findViewById(R.id.flAdd);
		mFLToolBookmark = (FrameLayout) findViewById(R.id.flBookmark);
		mFLToolWindow = (FrameLayout) findViewById(R.id.flWindow);
		mFLToolBack = (FrameLayout) findViewById(R.id.flBack);
		
		mBtnSlideGoogle = (Button) findViewById(R.id.slide_button_google);
		mBtnSlideWiki = (Button) findViewById(R.id.slide_button_wiki);
		mBtnSlideYahoo = (Button) findViewById(R.id.slide_button_yahoo);
		mBtnSlideCancel = (Button) findViewById(R.id.slide_button_cancel);
		mBookmarkDrawer = (SlidingDrawer) findViewById(R.id.share_sliding_bookmark_panel);
		mBtnSlideLink = (Button) findViewById(R.id.slide_button_send_link);
		mBtnSlideAddBookmark = (Button) findViewById(R.id.slide_button_add_to_bookmark);
		mBtnSlideBookmarkCancel = (Button) findViewById(R.id.slide_button_bookmark_cancel);
		
		// The address field reacts to touch (mode switch), the editor action (load), text changes
		// (history filter) and focus (clear button).
		mETAddress.setOnTouchListener(this);
		mETAddress.setOnEditorActionListener(mAddressPerformedListener);
		mETAddress.addTextChangedListener(this);
		mETAddress.setOnFocusChangeListener(this);
		mBtnAddressX.setOnClickListener(this);
		
		mETSearch.setOnTouchListener(this);
		mETSearch.setOnEditorActionListener(mSearchPerformedListener);
		mETSearch.setOnFocusChangeListener(this);
		mBtnSearchX.setOnClickListener(this);
		
		mBtnCancel.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		
		mBtnToolPrev.setOnClickListener(this);
		mBtnToolNext.setOnClickListener(this);
		mBtnToolAdd.setOnClickListener(this);
		mBtnToolBookmark.setOnClickListener(this);
		mBtnToolWindow.setOnClickListener(this);
		mBtnToolBack.setOnClickListener(this);

		mFLToolPrev.setOnClickListener(this);
		mFLToolNext.setOnClickListener(this);
		mFLToolAdd.setOnClickListener(this);
		mFLToolBookmark.setOnClickListener(this);
		mFLToolWindow.setOnClickListener(this);
		mFLToolBack.setOnClickListener(this);
		
		mBtnSlideGoogle.setOnClickListener(this);
		mBtnSlideWiki.setOnClickListener(this);
		mBtnSlideYahoo.setOnClickListener(this);
		mBtnSlideCancel.setOnClickListener(this);
		mBtnSlideLink.setOnClickListener(this);
		mBtnSlideAddBookmark.setOnClickListener(this);
		mBtnSlideBookmarkCancel.setOnClickListener(this);
		
		// The clear buttons stay hidden until their field gains focus.
		mBtnAddressX.setVisibility(View.GONE);
		mBtnSearchX.setVisibility(View.GONE);
		
		mTVTitle.setText("Untitled");
		mLVHistory.setOnItemClickListener(this);
		// Rows are inflated from list_row in HistoryAdapter.getView.
		mHistoryAdapter = new HistoryAdapter(this, R.layout.browser, mQuickSearchList);
        mLVHistory.setAdapter(mHistoryAdapter);
        
		mWebViewer = (SafeWebViewer) findViewById(R.id.wvViewer);
        // A viewer retained across a configuration change is only read for its URL, which then
        // replaces visitURL.
        SafeWebViewer orgWebViewer = restore();
        if (orgWebViewer != null) {
        	visitURL = orgWebViewer.getWebViewer().getUrl();
        }
		// The layout's viewer is detached from any parent before it is added to mFLWebViewer,
		// because addView rejects a view that already has a parent.
		mFLWebViewer.removeView(mWebViewer);
		if (mWebViewer.getParent() != null) {
			((ViewGroup) mWebViewer.getParent()).removeView(mWebViewer);
		}
		mFLWebViewer.addView(mWebViewer);

		mWebViewer.setListener(this);
		mWebViewer.getWebViewer().getSettings().setSupportZoom(true);
		mWebViewer.getWebViewer().getSettings().setBuiltInZoomControls(true);
		// The record, title and address follow what the viewer currently holds; getUrl is null
		// before any page has loaded.
		mCurrWindow.setURL(mWebViewer.getWebViewer().getUrl());
		setTitle(mWebViewer.getWebViewer().getTitle(), false);
		setAddress(mCurrWindow.getURL());
		
		// A non-blank visitURL, from the extras or a retained viewer, is loaded through visitPage
		// and so gets the safe query.
		if (visitURL != null && !visitURL.trim().equals("")) {
			visitPage(visitURL);
		}
		
		// bForce is needed here because key and mSearchKey are both null, which the equality test
		// would otherwise treat as unchanged.
		updateQuickSearchList(null, true);
		
		onUpdateUI();
		
		// The stored start page loads only when visitURL ended up null; an empty visitURL skips
		// it.
		if (visitURL == null && historyPreferences.getStartPage() != null && historyPreferences.getStartPage().length() > 0) {
			mWebViewer.getWebViewer().loadUrl(historyPreferences.getStartPage());	
			setAddress(historyPreferences.getStartPage());
		}
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		// An intent carrying data closes the activity when the profile's childID is 0. Otherwise
		// only http and https URIs are loaded, after makeSafeSelfURL.
		if (data != null) {
			if (RangerApp.APP.getProfile().childID == 0) {
				finish();
			} else {
				String url = intent.getDataString();
				String scheme = data.getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					mWebViewer.getWebViewer().loadUrl(makeSafeSelfURL(url));
				}
			}
		}
		
		// The application cache is capped at 8*1024*1024 = 8,388,608 bytes and kept under the
		// app's cache directory.
		mWebViewer.getWebViewer().getSettings().setAppCacheMaxSize(8*1024*1024);
        mWebViewer.getWebViewer().getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        mWebViewer.getWebViewer().getSettings().setAppCacheEnabled(true);
        mWebViewer.getWebViewer().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}
	
    /**
     * Detaches the viewer and hands it to the next instance, which reads it through restore in
     * onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() { 
      ((ViewGroup) mWebViewer.getParent()).removeView(mWebViewer);
      return mWebViewer; 
    }
                  
    /**
     * Returns the viewer retained by the previous instance, or null when nothing was retained.
     */
    private SafeWebViewer restore() { 
      Object objRestored = getLastNonConfigurationInstance();
      SafeWebViewer wvRestored = null;
      if (objRestored != null) {
    	  wvRestored = (SafeWebViewer) objRestored; 
      }
      return wvRestored;
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.menu, menu);
	  return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		if (item.getItemId() == R.id.tab_settings) {
			intent.setClass(getApplicationContext(), RangerSettingsActivity.class);	
			startActivity(intent);
			
		} else if (item.getItemId() == R.id.tab_homepage) {
			// The current URL is saved as the last page before the home-page screen opens. Every
			// item, handled or not, returns true.
			historyPreferences.setLastPage(mCurrWindow.getURL());
			intent.setClass(getApplicationContext(), DefaultHomePageActivity.class);		
			startActivity(intent);
		}
		
		return true;
	}
	
    /**
     * Rebuilds the suggestion list only when forced or when the key changed. A null key lists all
     * histories; otherwise only URLs containing the key are listed.
     */
    public void updateQuickSearchList(String key, boolean bForce) {
    	// The != test drops out when both are the same reference, including both null, and equals
    	// then compares the text.
    	if (bForce || mSearchKey != key && (mSearchKey == null || !mSearchKey.equals(key) )) {
    		mSearchKey = key;
    		
    		mQuickSearchList.clear();
    		if (mSearchKey == null) {
    			for (URLRecord urlRecord : RangerApp.APP.histories) {
    				mQuickSearchList.add(urlRecord);
    			}
    		} else {
    			// Prefix matches go to the top, other matches to the bottom
    			for (URLRecord urlRecord : RangerApp.APP.histories) {
    				// Each prefix match is inserted at the front, so prefix matches come out in
    				// reverse history order. Histories [a.com/x, b.com/a.com, a.com/y] with key
    				// "a.com" give [a.com/y, a.com/x, b.com/a.com].
    				if (urlRecord.getURL().startsWith(mSearchKey)) {
    					mQuickSearchList.add(0, urlRecord);
    				} else if (urlRecord.getURL().contains(mSearchKey)) {
    					mQuickSearchList.add(urlRecord);
    				}
    			}
    		}
    		
    		mHistoryAdapter.notifyDataSetChanged();
    	}
    }
	
	/**
	 * Applies mViewMode to the header controls, then refreshes the toolbar from the viewer and the
	 * app-wide lists. State is recomputed each time rather than tracked, so calling it repeatedly
	 * is harmless.
	 */
	public void onUpdateUI() {
		switch(mViewMode) {
		case NONE_MODE:
			mBtnCancel.setVisibility(View.GONE);
			mBtnSetting.setVisibility(View.GONE);
			mLVHistory.setVisibility(View.GONE);
			mFLAddress.setVisibility(View.VISIBLE);
			mFLSearch.setVisibility(View.VISIBLE);
			mWebViewer.setVisibility(View.VISIBLE);
			break;
			
		case ADDRESS_MODE:
          mFLSearch.setVisibility(View.GONE);
          mBtnSetting.setVisibility(View.GONE);
          mWebViewer.setVisibility(View.GONE);
          mBtnCancel.setVisibility(View.VISIBLE);
          mLVHistory.setVisibility(View.VISIBLE);
          mFLAddress.setVisibility(View.VISIBLE);
          break;
          
		// Search mode does not change the web viewer's visibility, so the viewer keeps whatever
		// the previous mode set.
		case SEARCH_MODE:
			mFLAddress.setVisibility(View.GONE);
			mLVHistory.setVisibility(View.GONE);
			mBtnCancel.setVisibility(View.VISIBLE);
			mFLSearch.setVisibility(View.VISIBLE);
			mBtnSetting.setVisibility(View.VISIBLE);
			break;			
		}
		
		WebView webviewer = mWebViewer.getWebViewer();
		if (webviewer.canGoBack()) {
			mBtnToolPrev.setEnabled(true);
		} else {
			mBtnToolPrev.setEnabled(false);
		}
		
		if (webviewer.canGoForward()) {
			mBtnToolNext.setEnabled(true);
		} else {
			mBtnToolNext.setEnabled(false);
		}
		
		// The bookmark screen button is enabled when either bookmarks or histories has at least
		// one record.
		if (RangerApp.APP.bookmarks.size() == 0 && RangerApp.APP.histories.size() == 0) {
			mBtnToolBookmark.setEnabled(false);
		} else {
			mBtnToolBookmark.setEnabled(true);
		}

		String currURL = mWebViewer.getWebViewer().getUrl();
		String title = mWebViewer.getWebViewer().getTitle();
		// Add-bookmark is disabled while the URL or the title is null or blank, so a saved record
		// has both.
		if (currURL == null || currURL.trim().equals("") || title == null || title.trim().equals("")) {
			mBtnSlideAddBookmark.setEnabled(false);
		} else {
			mBtnSlideAddBookmark.setEnabled(true);
		}
		
		// Window button image shows the number of open windows
		int curr = RangerApp.APP.caches.size();
		// With three windows entry 2 is shown; with none, the button keeps its current image.
		if (curr-1 >= 0) {
			mBtnToolWindow.setBackgroundResource(winImages[curr-1]);
		}
		
		// The hint follows the search mode chosen through the slide buttons.
		mETSearch.setHint(getSearchHint());
		mLLToolbar.invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press-down the keyboard is requested and the mode follows the touched field.
		// Returning false lets the field still take focus and place the cursor.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			InputMethodManager imManager = (InputMethodManager) getSystemService(
 				Context.INPUT_METHOD_SERVICE
 			);
 			imManager.showSoftInput(mETAddress, InputMethodManager.SHOW_IMPLICIT);
 			imManager.showSoftInput(mETSearch, InputMethodManager.SHOW_IMPLICIT);
			if (v == mETAddress) {
				mViewMode = ADDRESS_MODE;
			} else if (v == mETSearch) {
				mViewMode = SEARCH_MODE;
			}
			onUpdateUI();
		}
		
		return false;
	}

	/**
	 * One dispatcher for all buttons. Each toolbar action accepts both the FrameLayout and its
	 * inner Button, and every branch ends in onUpdateUI, so Cancel only needs to reset the mode.
	 */
	public void onClick(View v) {
		if (v == mBtnCancel) {
			mViewMode = NONE_MODE;
		} else if (v == mBtnSetting) {
			InputMethodManager imManager = (InputMethodManager) getSystemService(
	 				Context.INPUT_METHOD_SERVICE
				);
			imManager.hideSoftInputFromWindow(mETAddress.getWindowToken(),0);
			// The keyboard is hidden before the engine drawer opens so the drawer is not covered.
			showSlide(true);
			
		} else if (v == mBtnSlideGoogle) {
			RangerApp.APP.searchMode = RangerApp.SEARCH_GOOGLE;
			showSlide(false);
			
		} else if (v == mBtnSlideWiki) {
			RangerApp.APP.searchMode = RangerApp.SEARCH_WIKI;
			showSlide(false);
			
		} else if (v == mBtnSlideYahoo) {
			RangerApp.APP.searchMode = RangerApp.SEARCH_YAHOO;
			showSlide(false);
			
		} else if (v == mBtnAddressX) {
			mETAddress.setText(""); 
			
		} else if (v == mBtnSearchX) {
			mETSearch.setText(""); 
			
		} else if (v == mBtnSlideCancel) {
			showSlide(false);
			
		} else if (v == mFLToolPrev || v == mBtnToolPrev) {
			mWebViewer.getWebViewer().goBack();
            
		} else if (v == mFLToolNext || v == mBtnToolNext) {
			mWebViewer.getWebViewer().goForward();
			
		} else if (v == mFLToolAdd || v == mBtnToolAdd) {
			showBookmarkSlide(true);
			
		} else if (v == mFLToolBookmark || v == mBtnToolBookmark) {
			Intent intent = new Intent(this, BookmarkCategory.class);
			startActivity(intent);
			
		} else if (v == mFLToolWindow || v == mBtnToolWindow) {
			// Opens the window list with the current index preselected and finishes this activity.
			Intent intent = new Intent(this, CacheWindowList.class);
			intent.putExtra(CacheWindowList.DEFAULT_INDEX, mCurrWindowIndex);
			startActivity(intent);
			finish();
			
		} else if (v == mFLToolBack || v == mBtnToolBack) {
			showSlide(false);
			
		} else if (v == mBtnSlideLink) {
			shareLink(); 
			
		} else if (v == mBtnSlideAddBookmark) {
            // The new record uses the viewer's live URL and title, which onUpdateUI has already
            // required to be non-blank for this button to be enabled.
            long currTime = Utils.getTimeSecs();
            RangerApp.APP.addBookmark(new URLRecord(mWebViewer.getWebViewer().getUrl(),
            							   mWebViewer.getWebViewer().getTitle(), currTime));
            showBookmarkSlide(false);
			
		} else if (v == mBtnSlideBookmarkCancel) {
            showBookmarkSlide(false);
			
		}
        onUpdateUI();
	}
	
    /**
     * Opens with animation only when closed; closing happens immediately without animation.
     */
    private void showSlide(boolean bShow) {
    	if (bShow) {
			if (!mDrawer.isOpened()) mDrawer.animateOpen();
    	} else {
			mDrawer.close();
    	}
    }
    
    private void showBookmarkSlide(boolean bShow) {
    	if (bShow) {
			if (!mBookmarkDrawer.isOpened()) mBookmarkDrawer.animateOpen();
    	} else {
			mBookmarkDrawer.close();
    	}
    }
	
    /**
     * Always returns true. For URL-check requests and vnd.youtube: links nothing in this window
     * changes; for any other URL the record, title and address follow the new URL.
     */
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
    	// URL check requests and YouTube links leave the current window untouched
    	if (url.startsWith(Constant.WEB_URLCHECK_API_URL) ||
    			url.startsWith("vnd.youtube:")) {
    		
    	} else {
    		mCurrWindow.setURL(url);
    		// Passing true shows the loading text while the viewer has no title yet.
    		setTitle(mWebViewer.getWebViewer().getTitle(), true);
    		setAddress(mCurrWindow.getURL());
    		
    		onUpdateUI();
    	}
    	return true;
    }
    
	@Override
	public void onPageStarted(WebView viewer, String url) {
		if (!url.startsWith("vnd.youtube:")) {
			mCurrWindow.setURL(url);
			setTitle(mWebViewer.getWebViewer().getTitle(), true);
			setAddress(mCurrWindow.getURL());
			
			onUpdateUI();
		}
	}

	@Override
	public void onPageFinished(WebView viewer, String url) {
		if (!url.startsWith("vnd.youtube:")) {
			mCurrWindow.setURL(url);
			// Each finished page is pushed onto urls unless it is already on top, as the page Back
			// returns to is; each Back press pops one.
			if (urls.isEmpty() || !urls.get(0).equals(url))
				urls.add(0, url);
			setTitle(mWebViewer.getWebViewer().getTitle(), true);
			setAddress(mCurrWindow.getURL());
			// Every finished page becomes the stored last page, which onRestart reloads.
			historyPreferences.setLastPage(mCurrWindow.getURL());
			
			onUpdateUI();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence newTextTypedSoFar, int start, int before, int count) {
		if (mETAddress.isShown()) {
			updateQuickSearchList(newTextTypedSoFar.toString(), false);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == mETAddress) {
			mBtnAddressX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
		} else if (v == mETSearch) {
			mBtnSearchX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager imManager = (InputMethodManager) getSystemService(
 				Context.INPUT_METHOD_SERVICE
            );
        imManager.hideSoftInputFromWindow(mETAddress.getWindowToken(),0);
        imManager.hideSoftInputFromWindow(mETSearch.getWindowToken(),0);
		// position indexes mQuickSearchList directly, because that list backs the adapter.
		URLRecord r = mQuickSearchList.get(position);
		String url = r.getURL();
		visitPage(url);
	}
	
	/**
	 * Appends the safe-search query of the first matching site to the URL,
	 * unless the URL already carries it.
	 */
	public static String makeSafeSelfURL(String url) {
		if (url == null) return url;
		
		// A URL with no host or one that URI rejects is returned unchanged. A null URL is returned
		// as null.
		String host = Utils.getHost(url);
		if (host == null) return url;
		
		URI uri;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			return url;
		}
		String existingQuery = uri.getQuery();
		// The query goes before a fragment, which is never sent to the server.
		String fragment = uri.getRawFragment();
		if (fragment != null)
			url = url.substring(0, url.length() - fragment.length() - 1);
		
		for (SafeQueryItem safeQueryItem : SafeQuery.safeQueries) {
			// Sites match when they appear as a substring of the host. Only the first matching
			// item applies because of the break.
			if (!host.contains(safeQueryItem.site)) continue;
			
			if (existingQuery == null || existingQuery.trim().equals("")) {
				url = url + "?" + safeQueryItem.query;
			} else {
				if (!existingQuery.contains(safeQueryItem.query)) {
					url = url + "&" + safeQueryItem.query;
				}
			}
			
			break;
		}
		
		return fragment == null ? url : url + "#" + fragment;
	}
	
	/**
	 * All in-page navigation from this screen goes through here: apply the safe query, record it
	 * on the window, load it and return to the plain view.
	 */
	private void visitPage(String url) {
		url = makeSafeSelfURL(url);
		
		mCurrWindow.setURL(url);
		mWebViewer.getWebViewer().loadUrl(url);
		mViewMode = NONE_MODE;
		onUpdateUI();
	}
	
	private String getSearchURL(String key) {
		try {
			// Form-encodes the key, so "a b&c" becomes "a+b%26c" before it is placed into the
			// engine format string. UTF-8 must be supported by every Java platform.
			key = URLEncoder.encode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String url = null;
		// The three search modes match the Google, Wikipedia and Yahoo slide buttons; any other
		// value fails the JUnit assertion, which throws AssertionFailedError.
		switch (RangerApp.APP.searchMode) {
		case RangerApp.SEARCH_GOOGLE:
			url = String.format(Constant.GOOGLE_SEARCH_BASE_FORMAT_STR, key);
			break;
		case RangerApp.SEARCH_WIKI:
			url = String.format(Constant.WIKI_SEARCH_BASE_FORMAT_STR, key);
			break;
		case RangerApp.SEARCH_YAHOO:
			url = String.format(Constant.YAHOO_SEARCH_BASE_FORMAT_STR, key);
			break;
		default:
			Assert.assertTrue(false);
		}
		return url;
	}
	
	/**
	 * Uses the same mode switch as getSearchURL and the same assertion on unknown modes.
	 */
	private String getSearchHint() {
		String hint = null;
		switch (RangerApp.APP.searchMode) {
		case RangerApp.SEARCH_GOOGLE:
			hint = getResources().getString(R.string.browser_search_hint_google);
			break;
		case RangerApp.SEARCH_WIKI:
			hint = getResources().getString(R.string.browser_search_hint_wiki);
			break;
		case RangerApp.SEARCH_YAHOO:
			hint = getResources().getString(R.string.browser_search_hint_yahoo);
			break;
		default:
			Assert.assertTrue(false);
		}
		return hint;
	}
	
	/**
	 * The title is stored on the window even when null. The loading text replaces an empty or null
	 * title only while a URL is loading, so onCreate's false call shows the title as it is.
	 */
	private void setTitle(String title, boolean isLoadingURL) {
		mCurrWindow.setTitle(title);
		if (isLoadingURL && (title == null || title.equals(""))) {
			mTVTitle.setText(getResources().getString(R.string.browser_loading));
		} else {
			mTVTitle.setText(title);
		}
	}
	
	/**
	 * Setting the text triggers onTextChanged, which may refilter the history list.
	 */
	private void setAddress(String url) {
		mETAddress.setText(url);
	}
	
	private void shareLink()
	{
	    // Sends the current window URL as plain text through a chooser, with the subject and body
	    // taken from string resources.
	    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("text/plain");
	    String bodyText = String.format(getResources().getString(R.string.share_email_description_format),
	    								mCurrWindow.getURL());
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_email_subject));
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
	    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_email_title)));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(urls.size()>0){
				replaceBackButton();
				urls.remove(0);
			}else{
				// vnd.youtube: URLs and a null URL are never stored as the last page.
				if (mCurrWindow.getURL() != null && !mCurrWindow.getURL().startsWith("vnd.youtube:")) {
					historyPreferences.setLastPage(mCurrWindow.getURL());
				}
				finish();
			}
		}
		
		return false;
	}

	private void replaceBackButton() {
		mWebViewer.getWebViewer().goBack();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The last page is saved again on destroy under the same null and vnd.youtube: rules as
		// the Back exit.
		if(mCurrWindow != null && mCurrWindow.getURL()!=null && !mCurrWindow.getURL().startsWith("vnd.youtube:")){
			historyPreferences.setLastPage(mCurrWindow.getURL());
		}
	}
	
	/**
	 * Pages finished in this window, newest first; onPageFinished pushes and onKeyDown pops.
	 */
	private List<String> urls = new ArrayList<String>();

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return to the activity, the stored last page is shown and reloaded, but only when
		// visitURL is null.
		if(historyPreferences.getLastPage() != null && visitURL == null){
			setAddress(historyPreferences.getLastPage());
			mWebViewer.getWebViewer().loadUrl(historyPreferences.getLastPage());			
		}
	}
	
    /**
     * Shows each URLRecord's URL in a list_row view, reusing convertView when given. Because items
     * is the same list as mQuickSearchList, positions line up with onItemClick.
     */
    private class HistoryAdapter extends ArrayAdapter<URLRecord> {

        private ArrayList<URLRecord> items;

        public HistoryAdapter(Context context, int textViewResourceId, ArrayList<URLRecord> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                final URLRecord r = items.get(position);

                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (v == null) {
                	v = vi.inflate(R.layout.list_row, null);
                }
                // Both the row and its text view carry the record as their tag.
                v.setTag(r);

                TextView tvURL = (TextView)v.findViewById(R.id.tvURL);
                tvURL.setText(r.getURL());
                tvURL.setTag(r);
                
            return v;
        }
    }

}
