/*
 * Lets the user pick the start page kept by HistoryPreferences through a radio group. Choosing the
 * current-page button copies the last page seen into the start page and closes the screen at once.
 * Choosing the other-page button opens a dialog with a text field filled with the present start
 * page. Its OK button stores the field's text and then closes the screen.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.peldaro.android.safe.RangerTablet.R;

/**
 * Chooses the start page: the last page seen, or an address that the user types.
 */
public class DefaultHomePageActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
	private HistoryPreferences historyPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_homepage);
		setTitle(R.string.set_homepage);
		// Made before the listener is attached, so onCheckedChanged can always use it.
		historyPreferences = new HistoryPreferences(this);
		((RadioGroup) findViewById(R.id.radioPage)).setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.currentPage) {
			historyPreferences.setStartPage(historyPreferences.getLastPage());
			finish();
		} else if (checkedId == R.id.otherPage) {
			final EditText address = new EditText(this);
			// Prefilled, so pressing OK without editing keeps the present start page.
			address.setText(historyPreferences.getStartPage());
			new AlertDialog.Builder(this)
				.setTitle(R.string.set_otherPage)
				.setView(address)
				.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The text is passed on exactly as it stands in the field.
						historyPreferences.setStartPage(address.getText().toString());
						finish();
					}
				})
				.show();
		}
	}
}
