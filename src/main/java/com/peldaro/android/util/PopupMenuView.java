/*
 * Builds a vertical white menu with one black, padded TextView row per title, each tagged with its
 * index. showContextMenu wraps this view in a new focusable PopupWindow placed at (mX, mY) from
 * the top left of the parent's window. onClick dismisses that popup and reports the row's index,
 * its text and the constructor's tag to the listener. showContextMenu must run before any row is
 * clicked, because onClick dismisses the popup it creates.
 */
package com.peldaro.android.util;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A list of titles shown in a popup over the parent view at (x, y). Tapping a title reports it to
 * the listener with the tag and closes the popup.
 */
public class PopupMenuView extends LinearLayout implements View.OnClickListener {
	private View mParent;
	private int mX;
	private int mY;
	private Object mTag;
	private OnPopupMenuItemClickListener mListener;
	private PopupWindow mPopup;

	public PopupMenuView(View parent, List<String> titles, int x, int y, Object tag) {
		super(parent.getContext());
		mParent = parent;
		mX = x;
		mY = y;
		mTag = tag;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		for (int i = 0; i < titles.size(); i++) {
			TextView item = new TextView(getContext());
			item.setText(titles.get(i));
			item.setTextColor(Color.BLACK);
			item.setPadding(32, 24, 32, 24);
			// onClick reads this index back as the position it reports.
			item.setTag(i);
			item.setOnClickListener(this);
			addView(item);
		}
	}

	public void setOnPopupMenuItemClickListener(OnPopupMenuItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean showContextMenu() {
		// A new window is made on each call and kept in mPopup for onClick to dismiss.
		mPopup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.showAtLocation(mParent, Gravity.LEFT | Gravity.TOP, mX, mY);
		return true;
	}

	@Override
	public void onClick(View v) {
		mPopup.dismiss();
		int position = (Integer) v.getTag();
		// Without a listener, a click only closes the popup.
		if (mListener != null) {
			mListener.onPopupMenuItemClicked(position, ((TextView) v).getText().toString(), mTag);
		}
	}
}
