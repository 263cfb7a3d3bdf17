/*
 * Shows the URL records for one history category and lets the user reopen one. onCreate reads the
 * timestamp and label extras that HistoryDateList sends, asks the database for matching URLRecords
 * and lists their titles. A tap opens SafeWebBrowser at the chosen record's URL and closes this
 * screen.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldaro.android.safe.RangerTablet.R;

import java.util.ArrayList;

import junit.framework.Assert;

public class HistoryList extends Activity implements
		AdapterView.OnItemClickListener {

	public static final String HISTORY_CATEGORY_DATE = "category_date";
	public static final String HISTORY_CATEGORY_TYPE = "type";
	
	/**
	 * Holds records at the same indices as mTitles, so a tapped row position maps straight back to
	 * its record.
	 */
	private ArrayList<URLRecord> mRecords;
	
	private String[] mTitles;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history_list);
		
		Bundle bundle = getIntent().getExtras();
		// Launching without extras throws an AssertionFailedError here instead of failing later on
		// a null bundle.
		Assert.assertTrue(bundle!=null);
		
		long categoryDate = bundle.getLong(HISTORY_CATEGORY_DATE);
		String type = bundle.getString(HISTORY_CATEGORY_TYPE);
		mRecords = new ArrayList<URLRecord>();
		
		// Fills mRecords with the records for this date and label; mTitles is sized from the
		// result afterwards.
		RangerApp.APP_DB.getHistoryDates(mRecords, categoryDate, type);
		int index = 0;
		mTitles = new String[mRecords.size()];
		for(URLRecord r : mRecords) {
			mTitles[index] = r.getTitle();
			index++;
		}
		
		ListView listView = (ListView) findViewById(R.id.lvHistory);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mTitles));
		listView.setOnItemClickListener(this);
		
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent, 
			View view, 
			int pos, 
			long id) {
		URLRecord r = mRecords.get(pos);
		
		Intent intent = new Intent(this, SafeWebBrowser.class);
		// If a SafeWebBrowser instance is already in the task, the activities above it are cleared
		// instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(SafeWebBrowser.VISIT_URL, r.getURL());
		startActivity(intent);
		
		// Finishing keeps Back from returning to this list after a page is chosen.
		finish();
		
	}

}
