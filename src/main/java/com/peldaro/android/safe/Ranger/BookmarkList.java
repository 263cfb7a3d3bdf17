/*
 * Lists the titles of the app-wide bookmark collection and opens a tapped bookmark in the browser
 * activity. A long press shows a one-entry delete popup, and choosing that entry removes the
 * bookmark and rebuilds the list. Row positions are used directly as indexes into
 * RangerApp.APP.bookmarks, so the list must be rebuilt after every change to that collection.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.OnPopupMenuItemClickListener;
import com.peldaro.android.util.PopupMenuView;

import java.util.ArrayList;

public class BookmarkList extends Activity implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener, OnPopupMenuItemClickListener {

    private ListView mListView;
    /**
     * Anchor view that the delete popup is attached to.
     */
    private LinearLayout mLLHistory;
    /**
     * Titles in the iteration order of the bookmarks, so that row i is bookmark i.
     */
    private String[] mTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.bookmark_list);

	mLLHistory = (LinearLayout) findViewById(R.id.llHistory);
	mListView = (ListView) findViewById(R.id.lvBookmark);
	onUpdateUI();

    }

    /**
     * Rebuilds the adapter from the current bookmarks on each call; onCreate calls it, and so does
     * the delete handler.
     */
    public void onUpdateUI() {

	mTitles = new String[RangerApp.APP.bookmarks.size()];
	int index = 0;
	
	for (URLRecord tmp : RangerApp.APP.bookmarks) {
	    mTitles[index++] = tmp.getTitle();
	}

	mListView = (ListView) findViewById(R.id.lvBookmark);
	mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mTitles));
	mListView.setOnItemClickListener(this);
	mListView.setOnItemLongClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

	// pos indexes the bookmarks directly, which holds only while they are unchanged since the last
	// onUpdateUI.
	URLRecord record = RangerApp.APP.bookmarks.get(pos);

	Intent intent = new Intent(this, SafeWebBrowser.class);
	// CLEAR_TOP brings an existing browser activity in the task forward and drops the activities
	// above it, instead of stacking a new browser.
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	intent.putExtra(SafeWebBrowser.VISIT_URL, record.getURL());

	startActivity(intent);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

	URLRecord record = RangerApp.APP.bookmarks.get(pos);

	ArrayList<String> popupMenuList = new ArrayList<String>();
	popupMenuList.add(getResources().getString(R.string.bookmark_delete));
	// The record is passed as the popup's tag so that the click handler gets it back without
	// looking up a position.
	PopupMenuView popupMenu = new PopupMenuView(mLLHistory, popupMenuList, 0, 0, record);
	popupMenu.setOnPopupMenuItemClickListener(this);
	popupMenu.showContextMenu();
	popupMenu.setVisibility(View.VISIBLE);

	// Returning true consumes the long press, so the plain item click does not also fire.
	return true;
    }

    @Override
    public void onPopupMenuItemClicked(int position, String title, Object tag) {

	// The popup has only the delete entry, so position and title are not checked.
	URLRecord record = (URLRecord) tag;

	RangerApp.APP.removeBookmark(record);
	// Refresh so that row positions line up with the shortened bookmark list again.
	onUpdateUI();

    }

}
