/*
 * Shows a two-row menu whose first row opens the bookmark list and whose other row opens the
 * history date list.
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

public class BookmarkCategory extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Placeholder labels that onCreate overwrites with localized strings; the array is static, so
     * every instance shares the overwritten values.
     */
    private static final String[] mCategories = { "Bookmarks", "History" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.bookmark_category);

	String txtBookmarks = getString(R.string.bookmark_title);
	String txtHistory = getString(R.string.history_title);

	// The labels are replaced before the adapter is built so that the list shows the localized
	// text.
	mCategories[0] = txtBookmarks;
	mCategories[1] = txtHistory;

	ListView listView = (ListView) findViewById(R.id.lvCategory);

	listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mCategories));
	listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	// Row 0 is bookmarks because that label is stored first, and any other row opens history.
	if (position == 0) {
	    Intent intent = new Intent(this, BookmarkList.class);
	    startActivity(intent);
	} else {
	    Intent intent = new Intent(this, HistoryDateList.class);
	    startActivity(intent);
	}

    }

}
