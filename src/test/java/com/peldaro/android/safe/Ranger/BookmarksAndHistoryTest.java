/*
 * Robolectric tests of history and bookmarks, driven through the app's screens. Before each test
 * the app is launched with a child stored, and the browser's page is reported as loaded. rows
 * reads the text of each row in a list, and pick clicks a row and follows whatever activity that
 * starts. The tests check how history pages are grouped by day and that they open from the list.
 * They also check that history and bookmarks come back after the in-memory lists are cleared and
 * the app is relaunched, and that a bookmark is deleted through the popup menu.
 */
package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.peldaro.android.safe.RangerTablet.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksAndHistoryTest {
	/**
	 * The number of milliseconds in a day, used to date history records 1, 2 and 3 days back.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private SafeWebBrowser browser;
	private WebView web;

	@Before
	public void openBrowser() {
		browser = AppHost.launchWithAChild();
		web = BrowserTest.webOf(browser);
		// Runs the client callbacks of a successful load for the page the browser opened.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
	}

	private static List<String> rows(Activity screen, int list) {
		ListView view = (ListView) screen.findViewById(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			rows.add(view.getAdapter().getItem(i).toString());
		return rows;
	}

	private static Activity pick(Activity screen, int list, int position) {
		shadowOf((ListView) screen.findViewById(list)).performItemClick(position);
		return AppHost.follow(screen);
	}

	/**
	 * The bookmark button opens a category list, where row 1 leads to the history dates and row 0
	 * to the bookmarks (see the bookmark test).
	 */
	private Activity historyDates() {
		browser.findViewById(R.id.btnBookmark).performClick();
		return pick(AppHost.follow(browser), R.id.lvCategory, 1);
	}

	@Test
	public void aFinishedPageIsListedUnderTodayAndOpensFromThere() {
		assertFalse(browser.findViewById(R.id.btnBookmark).isEnabled());
		BrowserTest.visit(browser, "http://kids.example/today");
		assertTrue(browser.findViewById(R.id.btnBookmark).isEnabled());

		Activity dates = historyDates();
		// A page visited just now makes a single group, Today.
		assertEquals(List.of("Today"), rows(dates, R.id.lvCategory));
		Activity pages = pick(dates, R.id.lvCategory, 0);
		assertEquals(List.of("http://kids.example/today"), rows(pages, R.id.lvHistory));
		Activity opened = pick(pages, R.id.lvHistory, 0);
		assertEquals("http://kids.example/today", opened.getIntent().getStringExtra(SafeWebBrowser.VISIT_URL));
	}

	@Test
	public void olderPagesAreGroupedUnderLastWeekAndStayAfterARestart() {
		long now = System.currentTimeMillis();
		// Added oldest first, each a day closer to now, so the newest record is added last.
		RangerApp.APP.addHistory(new URLRecord("http://kids.example/old", "Old", now - 3 * DAY));
		RangerApp.APP.addHistory(new URLRecord("http://kids.example/older", "Older", now - 2 * DAY));
		RangerApp.APP.addHistory(new URLRecord("http://kids.example/yesterday", "Yesterday", now - DAY));
		RangerApp.APP.addHistory(new URLRecord("http://kids.example/now", "Now", now));

		// Emptying the in-memory list before relaunching shows that the 4 records are read back
		// from storage, newest first.
		RangerApp.APP.histories.clear();
		AppHost.launch();
		assertEquals(4, RangerApp.APP.histories.size());
		assertEquals("http://kids.example/now", RangerApp.APP.histories.get(0).getURL());

		Activity dates = historyDates();
		// The pages from 2 and 3 days ago share the Last week group instead of getting a row each.
		assertEquals(List.of("Today", "Yesterday", "Last week"), rows(dates, R.id.lvCategory));
		// Last week lists its pages newest first: Older (2 days ago) comes before Old (3 days
		// ago).
		assertEquals(List.of("Older", "Old"), rows(pick(dates, R.id.lvCategory, 2), R.id.lvHistory));
		assertEquals(List.of("Yesterday"), rows(pick(dates, R.id.lvCategory, 1), R.id.lvHistory));
	}

	@Test
	public void aBookmarkIsAddedListedOpenedKeptAndDeletedThroughThePopupMenu() {
		BrowserTest.visit(browser, "http://kids.example/fun");
		browser.findViewById(R.id.btnAdd).performClick();
		browser.findViewById(R.id.slide_button_add_to_bookmark).performClick();
		// Emptying the in-memory bookmarks before relaunching makes the row listed below come from
		// storage.
		RangerApp.APP.bookmarks.clear();
		browser = (SafeWebBrowser) AppHost.launch();

		browser.findViewById(R.id.btnBookmark).performClick();
		Activity list = pick(AppHost.follow(browser), R.id.lvCategory, 0);
		assertEquals(List.of("http://kids.example/fun"), rows(list, R.id.lvBookmark));
		Activity opened = pick(list, R.id.lvBookmark, 0);
		assertEquals("http://kids.example/fun", opened.getIntent().getStringExtra(SafeWebBrowser.VISIT_URL));

		ListView bookmarks = (ListView) list.findViewById(R.id.lvBookmark);
		// The listener is called directly with a null view, so only the position 0 matters.
		bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 0, 0);
		// The content of the latest popup is the menu, and its first row must be Delete.
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Delete", ((android.widget.TextView) menu.getChildAt(0)).getText().toString());
		menu.getChildAt(0).performClick();
		assertEquals(List.of(), rows(list, R.id.lvBookmark));
		// The relaunch confirms that the delete also reached storage, not just the list on screen.
		AppHost.launch();
		assertTrue(RangerApp.APP.bookmarks.isEmpty());
	}
}
