/*
 * Shows the open browser windows held in RangerApp.APP.caches as a grid of live page thumbnails,
 * followed by a new-page tile while fewer than nine windows exist. Tapping a tile, its touch area
 * or Done starts the browser activity with that window's index and URL, then finishes this screen.
 * A tile's close button removes its window and refreshes the grid. Each tile's views carry their
 * grid position as an Integer tag, and onClick reads that tag as an index into caches, so the tags
 * are reset every time a tile is bound.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.Utils;

public class CacheWindowList extends Activity implements View.OnClickListener {

    private Button mNewPage, mDone;
    private GridView mPagesView;

    private CacheWindowListAdapter mPagesAdapter;

    /**
     * Intent extra naming the window that Done returns to.
     */
    public static final String DEFAULT_INDEX = "window_index";

    /**
     * Window limit: getCount stops adding the new-page tile at this count, and the new-page click
     * adds nothing once the list is this size.
     */
    public static final int MAXIMUM_PAGE_COUNT = 9;

    /**
     * Used to make each tile a third of the screen width and a third of the height less 50 pixels,
     * which gives a 3-by-3 grid.
     */
    private int screenWidth, screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.cache_windows);

	Bundle incomingIntent = this.getIntent().getExtras();

	mPagesView = (GridView) findViewById(R.id.hpWindowList);

	mNewPage = (Button) findViewById(R.id.btnNewPage);
	mDone = (Button) findViewById(R.id.btnDone);
	// The Done tag is the caller's window index, with a missing value (-1) or any negative value
	// clamped to 0; for example, -1 gives 0 and 4 stays 4.
	mDone.setTag(Math.max(incomingIntent.getInt(DEFAULT_INDEX, -1), 0));

	mPagesAdapter = new CacheWindowListAdapter(this);

	mPagesView.setAdapter(mPagesAdapter);

	// A grid position is used as the index into caches.
	mPagesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		URLRecord item = RangerApp.APP.caches.get(position);

		Intent intent = new Intent(CacheWindowList.this, SafeWebBrowser.class);
		// Both the index and the URL are sent so that the browser knows which window slot to show.
		intent.putExtra(SafeWebBrowser.VISIT_WINDOW_IDX, position);
		intent.putExtra(SafeWebBrowser.VISIT_URL, item.getURL());
		startActivity(intent);
		finish();
	    }
	});
	mNewPage.setOnClickListener(this);
	mDone.setOnClickListener(this);

	onLoadCachedWindow();

	// Screen size for tile sizing in getView, which runs when the grid is laid out.
	DisplayMetrics displaymetrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

	screenHeight = displaymetrics.heightPixels;
	screenWidth = displaymetrics.widthPixels;

    }

    public void onLoadCachedWindow() {
    }

    /**
     * Overridden without calling super, so the back key does not close this screen; the user
     * leaves through a tile or Done.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
	// Removing index i shifts every later window down by one, and notifyDataSetChanged rebinds the
	// tiles so that their tags match the new indexes.
	if (v.getId() == R.id.btnX) {
	    int index = (Integer) v.getTag();
	    RangerApp.APP.caches.remove(index);
	    mPagesAdapter.notifyDataSetChanged();

	} else if (v.getId() == R.id.btnNewPage) {
	    // A new window starts with an empty URL and a placeholder title, stamped with the current
	    // time.
	    URLRecord newRecord = new URLRecord("", "Untitled", Utils.getTimeSecs());

	    // The size before adding is the new window's index; for example, with 3 windows the new
	    // one is index 3.
	    int lastIndex = RangerApp.APP.caches.size();

	    // At nine windows the click does nothing.
	    if (lastIndex != MAXIMUM_PAGE_COUNT) {

		RangerApp.APP.caches.add(newRecord);

		Intent intent = new Intent(this, SafeWebBrowser.class);
		intent.putExtra(SafeWebBrowser.VISIT_WINDOW_IDX, lastIndex);
		intent.putExtra(SafeWebBrowser.VISIT_URL, newRecord.getURL());
		startActivity(intent);
		finish();
	    }
	} else if (v == mDone || v.getId() == R.id.wvPage || v.getId() == R.id.ivTouchArea) {

	    // Done and each tile's web view and touch area hold an Integer window index as their tag.
	    int index = (Integer) v.getTag();
	    URLRecord item = RangerApp.APP.caches.get(index);

	    Intent intent = new Intent(CacheWindowList.this, SafeWebBrowser.class);
	    intent.putExtra(SafeWebBrowser.VISIT_WINDOW_IDX, index);
	    intent.putExtra(SafeWebBrowser.VISIT_URL, item.getURL());

	    startActivity(intent);
	    finish();
	}

    }

    /**
     * Reads caches directly on every call, so any change to that list needs notifyDataSetChanged
     * to show up.
     */
    public class CacheWindowListAdapter extends BaseAdapter {

	private Context context;

	public CacheWindowListAdapter(Context c) {
	    this.context = c;
	}

	@Override
	public int getCount() {

	    // One extra tile for opening a new page, until the limit is reached
	    int count = RangerApp.APP.caches.size();
	    // For example, 4 windows give 5 tiles, while 9 windows give 9 tiles and no new-page tile.
	    return (count < MAXIMUM_PAGE_COUNT) ? (count + 1) : MAXIMUM_PAGE_COUNT;

	}

	@Override
	public Object getItem(int position) {
	    return position;
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    View child = null;
	    // A position equal to the window count is the trailing new-page tile, which exists only
	    // below the limit.
	    if (position == RangerApp.APP.caches.size()) {
		ImageView imgView = new ImageView(CacheWindowList.this);
		imgView.setId(R.id.btnNewPage);
		imgView.setOnClickListener(CacheWindowList.this);
		imgView.setImageResource(R.drawable.border);

		LayoutInflater vi = (LayoutInflater) CacheWindowList.this
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The new-page tile reuses the window layout, hides the close button and is always freshly
		// inflated.
		LinearLayout newView = (LinearLayout) vi.inflate(R.layout.history_inner_window, null);
		SafeWebViewer wvPage = (SafeWebViewer) newView.findViewById(R.id.wvPage);
		wvPage.setEnabled(false);
		// An initial scale of 1 percent makes the web view zoom out as far as it allows, and
		// disabling it leaves touches to the overlaying touch area.
		wvPage.getWebViewer().setInitialScale(1);
		wvPage.getWebViewer().setEnabled(false);
		wvPage.getWebViewer().getSettings().setSupportZoom(true);
		wvPage.getWebViewer().getSettings().setBuiltInZoomControls(true);
		// Example: on a 1280 by 800 screen, each tile is 426 by 250 pixels.
		newView.setLayoutParams(new GridView.LayoutParams(screenWidth / 3, (screenHeight - 50) / 3));
		Button btnX = (Button) newView.findViewById(R.id.btnX);
		btnX.setVisibility(View.INVISIBLE);
		TextView tvTitle = (TextView) newView.findViewById(R.id.tvTitle);
		TextView tvUrl = (TextView) newView.findViewById(R.id.tvURL);

		tvTitle.setText(R.string.history_new);
		tvUrl.setText(" ");
		ImageView ivTouchArea = (ImageView) newView.findViewById(R.id.ivTouchArea);
		ivTouchArea.setOnClickListener(CacheWindowList.this);
		ivTouchArea.setBackgroundResource(R.drawable.border);
		// With this id, onClick takes the new-page branch instead of opening a window.
		ivTouchArea.setId(R.id.btnNewPage);
		ivTouchArea.setTag(new Integer(position));
		child = newView;

	    } else {

		// Web view setup runs only for freshly inflated tiles; recycled window tiles keep it. A
		// recycled new-page tile has no touch area of that id, so a window tile is inflated instead.
		if (convertView == null || convertView.findViewById(R.id.ivTouchArea) == null) {
		    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		    convertView = vi.inflate(R.layout.history_inner_window, null);
		    SafeWebViewer wvPage = (SafeWebViewer) convertView.findViewById(R.id.wvPage);
		    wvPage.setEnabled(false);
		    wvPage.getWebViewer().setInitialScale(1);
		    wvPage.getWebViewer().setEnabled(false);
		    wvPage.getWebViewer().getSettings().setSupportZoom(true);
		    wvPage.getWebViewer().getSettings().setBuiltInZoomControls(true);
		    convertView.setLayoutParams(new GridView.LayoutParams(screenWidth / 3, (screenHeight - 50) / 3));

		}

		SafeWebViewer wvPage = (SafeWebViewer) convertView.findViewById(R.id.wvPage);
		// Tags are reset on every bind because a recycled tile may have shown another position.
		wvPage.setTag(new Integer(position));

		ImageView ivTouchArea = (ImageView) convertView.findViewById(R.id.ivTouchArea);
		ivTouchArea.setOnClickListener(CacheWindowList.this);
		ivTouchArea.setTag(new Integer(position));

		Button btnX = (Button) convertView.findViewById(R.id.btnX);
		btnX.setTag(new Integer(position));
		btnX.setOnClickListener(CacheWindowList.this);

		URLRecord item = RangerApp.APP.caches.get(position);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		TextView tvUrl = (TextView) convertView.findViewById(R.id.tvURL);

		// Only fill in and load a page that the tile does not show yet; a recycled tile may show
		// another window.
		if (!TextUtils.equals(wvPage.getWebViewer().getUrl(), item.getURL())) {
		    tvTitle.setText(item.getTitle());
		    tvUrl.setText(item.getURL());

		    // A null or empty URL, as in a new window, is not loaded, so the tile shows only its
		    // title.
		    if (item.getURL() != null && !item.getURL().equals("")) {
			wvPage.getWebViewer().loadUrl(item.getURL());

		    }
		}

		String title = tvTitle.getText().toString();
		// An empty title, for example from a page with no title, is shown as Untitled.
		if (title.length() < 1) {
		    tvTitle.setText("Untitled");
		}

		child = convertView;
	    }

	    return child;

	}
    }
}
