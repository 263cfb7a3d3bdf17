/*
 * Tests window handling, sharing, the link context menu and downloads on a browser launched with a
 * child stored. Windows live in RangerApp.APP.caches, and CacheWindowList shows one tile per
 * window plus a new-page tile at the end; windows are opened or closed through each tile's
 * widgets. The chosen window reaches the browser as VISIT_WINDOW_IDX in its intent. Web view
 * interactions go through the shadow's hit test result and its registered listeners.
 */
package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.peldaro.android.safe.RangerTablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WindowsAndSharingTest {
	private SafeWebBrowser browser;

	@Before
	public void openBrowser() {
		// Every test starts from this browser with one window open.
		browser = AppHost.launchWithAChild();
	}

	/**
	 * Clicks a view and returns the screen that the click leads to.
	 */
	private static Activity click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return AppHost.follow(screen);
	}

	/**
	 * Builds the tile for a position with no view to recycle.
	 */
	private static View tile(CacheWindowList list, int position) {
		GridView grid = (GridView) list.findViewById(R.id.hpWindowList);
		return grid.getAdapter().getView(position, null, grid);
	}

	/**
	 * Returns the resource ID that the window button's background drawable was created from.
	 */
	private static int windowImage(Activity browser) {
		return shadowOf(browser.findViewById(R.id.btnWindow).getBackground()).getCreatedFromResId();
	}

	@Test
	public void windowsOpenCloseAndDoneReturnsToTheWindowTheListCameFrom() {
		CacheWindowList list = (CacheWindowList) click(browser, R.id.btnWindow);
		// One open window gives two tiles: its own tile and the new-page tile.
		assertEquals(2, ((GridView) list.findViewById(R.id.hpWindowList)).getAdapter().getCount());
		SafeWebBrowser second = (SafeWebBrowser) click(list, R.id.btnNewPage);
		assertEquals(2, RangerApp.APP.caches.size());
		// The window button's image follows the windows: sq4_2 here, and sq4_1 below once the
		// second window is closed.
		assertEquals(R.drawable.sq4_2, windowImage(second));

		list = (CacheWindowList) click(second, R.id.btnWindow);
		// Touching the first tile reopens window 0.
		tile(list, 0).findViewById(R.id.ivTouchArea).performClick();
		SafeWebBrowser first = (SafeWebBrowser) AppHost.follow(list);
		assertEquals(0, first.getIntent().getIntExtra(SafeWebBrowser.VISIT_WINDOW_IDX, -1));

		list = (CacheWindowList) click(first, R.id.btnWindow);
		// The X on tile 1 closes the second window, and Done goes back to window 0, the one the
		// list was opened from.
		tile(list, 1).findViewById(R.id.btnX).performClick();
		assertEquals(1, RangerApp.APP.caches.size());
		SafeWebBrowser back = (SafeWebBrowser) click(list, R.id.btnDone);
		assertEquals(0, back.getIntent().getIntExtra(SafeWebBrowser.VISIT_WINDOW_IDX, -1));
		assertEquals(R.drawable.sq4_1, windowImage(back));
	}

	@Test
	public void closingAWindowRebindsTheRecycledTilesToTheWindowsLeft() {
		// Filtering is off only while the windows are set up and the tile is closed.
		SafeWebViewer.setFilteringEnabled(false);
		RangerApp.APP.caches.get(0).setURL("http://one.example/");
		RangerApp.APP.caches.get(0).setTitle("One");
		// Two windows give tiles One and Two, with the new-page tile at position 2.
		RangerApp.APP.caches.add(new URLRecord("http://two.example/", "Two", 2));
		CacheWindowList list = (CacheWindowList) click(browser, R.id.btnWindow);
		GridView grid = (GridView) list.findViewById(R.id.hpWindowList);
		View first = tile(list, 0);
		View newPage = tile(list, 2);
		first.findViewById(R.id.btnX).performClick();
		SafeWebViewer.setFilteringEnabled(true);

		// After One is closed, position 0 is Two. A former window tile and the former new-page
		// tile must both be rebound to it rather than keep their old content.
		for (View recycled : new View[] { first, newPage }) {
			View two = grid.getAdapter().getView(0, recycled, grid);
			assertEquals("Two", ((TextView) two.findViewById(R.id.tvTitle)).getText().toString());
			assertEquals("http://two.example/", ((TextView) two.findViewById(R.id.tvURL)).getText().toString());
		}
	}

	@Test
	public void aWindowIndexPastTheOpenWindowsOpensANewWindowBesideThem() {
		URLRecord first = RangerApp.APP.caches.get(0);
		// Index 5 with one window open appends a second window and keeps the first at 0. Done then
		// returns to index 1, the new window.
		SafeWebBrowser opened = Robolectric.buildActivity(SafeWebBrowser.class,
				new Intent().putExtra(SafeWebBrowser.VISIT_WINDOW_IDX, 5)).setup().get();
		assertEquals(2, RangerApp.APP.caches.size());
		assertSame(first, RangerApp.APP.caches.get(0));
		SafeWebBrowser back = (SafeWebBrowser) click(click(opened, R.id.btnWindow), R.id.btnDone);
		assertEquals(1, back.getIntent().getIntExtra(SafeWebBrowser.VISIT_WINDOW_IDX, -1));
	}

	@Test
	public void sendLinkMailsTheCurrentAddress() {
		BrowserTest.enter(browser, R.id.etAddress, "http://kids.example/page");
		click(browser, R.id.slide_button_send_link);
		// Send link starts a chooser that wraps an ACTION_SEND whose text holds the address.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://kids.example/page"));
	}

	@Test
	public void theLinkMenuCopiesTheUrlToTheClipboard() {
		WebView web = BrowserTest.webOf(browser);
		// A plain link hit gives two menu items; the second copies the URL and confirms with a
		// toast.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://kids.example/link"));
		ContextMenuBuilder menu = new ContextMenuBuilder(browser);
		web.createContextMenu(menu);
		assertEquals(2, menu.size());
		assertEquals("Copy link URL", menu.getItem(1).getTitle().toString());
		menu.performItemAction(menu.getItem(1), 0);
		ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://kids.example/link", clipboard.getText().toString());
		assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressOnAnImageLinkLeavesTheUrlCheckInPlace() {
		WebView web = BrowserTest.webOf(browser);
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://kids.example/cat.png"));
		// After a long press on an image link, later navigation still goes through
		// SafeWebViewClient.
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://kids.example/cats");
		assertTrue(shadowOf(web).getWebViewClient() instanceof SafeWebViewer.SafeWebViewClient);
	}

	@Test
	public void aDownloadIsEnqueuedUnderItsNameAndItsCompletionIsNotified() {
		WebView web = BrowserTest.webOf(browser);
		// The description is the URL's last path segment, report.pdf.
		shadowOf(web).getDownloadListener().onDownloadStart("http://files.example/docs/report.pdf", "", "", "application/pdf", 10);
		DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals("report.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getDescription().toString());

		// The completion broadcast leads to notification 99, which carries the app icon and the
		// file name.
		browser.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		AppHost.follow(browser);
		NotificationManager notifications = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(notifications).getNotification(99);
		assertEquals(R.drawable.ranger_72x72, done.icon);
		assertEquals("report.pdf", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
