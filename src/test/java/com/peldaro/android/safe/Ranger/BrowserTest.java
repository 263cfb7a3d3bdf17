/*
 * Robolectric tests of the browser's address bar, filtering check, safe-search rewriting, search
 * engine choice, suggestions, back key and links from other apps. Before each test filtering is
 * switched on and the app is launched with a child stored. enter types into a field and fires its
 * Go action. visit waits until the page is recorded as the newest history item. loaded waits for
 * the WebView's last loaded URL, because loads can follow answers that arrive later.
 */
package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.peldaro.android.safe.RangerTablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private SafeWebBrowser browser;
	private WebView web;

	@Before
	public void openBrowser() {
		// The filtering switch is static and shared by all tests, so it is set on here, and the
		// test that turns it off sets it back.
		SafeWebViewer.setFilteringEnabled(true);
		browser = AppHost.launchWithAChild();
		web = webOf(browser);
	}

	static WebView webOf(SafeWebBrowser browser) {
		return ((SafeWebViewer) browser.findViewById(R.id.wvViewer)).getWebViewer();
	}

	/**
	 * Types the text into the field and presses its enter key.
	 */
	static void enter(SafeWebBrowser browser, int field, String text) {
		EditText et = (EditText) browser.findViewById(field);
		et.setText(text);
		// Fires the field's editor action as the keyboard's Go key would.
		et.onEditorAction(EditorInfo.IME_ACTION_GO);
	}

	/**
	 * Opens the address and waits until the page has finished and is in the history.
	 */
	static void visit(SafeWebBrowser browser, String url) {
		enter(browser, R.id.etAddress, url);
		// The newest history record is at index 0, so waiting until it is this URL waits for the
		// page to finish and be recorded.
		AppHost.waitFor(() -> !RangerApp.APP.histories.isEmpty() && url.equals(RangerApp.APP.histories.get(0).getURL()));
	}

	private String loaded() {
		// The load can be issued only after an answer arrives, so the test waits for it instead of
		// reading it at once.
		AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	private String address() {
		return ((EditText) browser.findViewById(R.id.etAddress)).getText().toString();
	}

	@Test
	public void anAllowedAddressLoadsWithTheSafeSearchQuery() {
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		enter(browser, R.id.etAddress, "http://www.google.com/search?q=cats");
		// Google's search gets safe=active&save=on added after the query that was typed.
		assertEquals("http://www.google.com/search?q=cats&safe=active&save=on", loaded());
		// The address field then shows the loaded URL, with the added query.
		AppHost.waitFor(() -> address().equals(loaded()));
	}

	@Test
	public void aBlockedAddressShowsTheMessageAndLoadsNothing() {
		// A bare host without a scheme, which the message quotes exactly as typed.
		enter(browser, R.id.etAddress, "www.casino.example");
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This site is blocked: www.casino.example", ShadowToast.getTextOfLatestToast());
		// Nothing loads for a blocked address.
		assertNull(shadowOf(web).getLastLoadedUrl());

		// typed while the check of an allowed address is still on its way
		enter(browser, R.id.etAddress, "http://kids.example/a");
		// Both addresses are entered before either check answers, yet each gets its own outcome:
		// the allowed one loads and the blocked one only shows the message.
		enter(browser, R.id.etAddress, "http://casino.example/");
		AppHost.waitFor(() -> "This site is blocked: casino.example".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("http://kids.example/a", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aRewrittenAddressLoadsTheGivenUrl() {
		enter(browser, R.id.etAddress, "http://games.example/play");
		// The check can answer with another URL, and that URL is loaded instead of the typed one.
		assertEquals("http://kids.example/games", loaded());
	}

	@Test
	public void withFilteringOffAPageLoadsWithoutTheCheck() {
		SafeWebViewer.setFilteringEnabled(false);
		enter(browser, R.id.etAddress, "www.casino.example");
		assertEquals("http://www.casino.example", shadowOf(web).getLastLoadedUrl());
		SafeWebViewer.setFilteringEnabled(true);
	}

	@Test
	public void aFollowedLinkGoesThroughTheCheckToo() {
		// the second link is tapped before the check of the first has answered
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://search.yahoo.com/search?p=cats");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://casino.example/");
		AppHost.waitFor(() -> "This site is blocked: casino.example".equals(ShadowToast.getTextOfLatestToast()));
		// Yahoo's search gets &s=1 in the loaded URL, while the address field keeps the link as it
		// was followed.
		assertEquals("http://search.yahoo.com/search?p=cats&s=1", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://search.yahoo.com/search?p=cats", address());
	}

	@Test
	public void aSearchUsesTheEngineChosenInTheDrawer() {
		browser.findViewById(R.id.btnSetting).performClick();
		browser.findViewById(R.id.slide_button_wiki).performClick();
		// Choosing the engine in the drawer also changes the hint of the search field.
		assertEquals("Search Wikipedia", ((EditText) browser.findViewById(R.id.etSearch)).getHint().toString());
		enter(browser, R.id.etSearch, "red cars");
		// The text goes into Wikipedia's search path, with its space encoded as +.
		assertEquals("http://en.m.wikipedia.org/wiki/Special:Search/red+cars", loaded());
	}

	@Test
	public void suggestionsNarrowToTheTypedTextWithPrefixMatchesFirst() {
		// Timestamps 1 to 3 make Other the newest record and A the oldest.
		RangerApp.APP.addHistory(new URLRecord("http://kids.example/a", "A", 1));
		RangerApp.APP.addHistory(new URLRecord("http://news.example/?go=http://kids.example", "News", 2));
		RangerApp.APP.addHistory(new URLRecord("http://other.example/", "Other", 3));
		EditText address = (EditText) browser.findViewById(R.id.etAddress);
		long now = SystemClock.uptimeMillis();
		// A touch on the address field brings up the suggestions list.
		address.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ListView suggestions = (ListView) browser.findViewById(R.id.lvHistory);
		assertTrue(suggestions.isShown());

		address.setText("http://kids");
		assertEquals(2, suggestions.getAdapter().getCount());
		// The record whose URL starts with the text comes first, even though the record that holds
		// the text only in its query is newer.
		assertEquals("http://kids.example/a", ((URLRecord) suggestions.getAdapter().getItem(0)).getURL());

		shadowOf(suggestions).performItemClick(1);
		// A news host is not a search host, so the picked suggestion loads unchanged.
		assertEquals("http://news.example/?go=http://kids.example", loaded());
	}

	@Test
	public void backStepsThroughThePagesThenClosesAndARestartReloadsTheLastPage() {
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// canGoBack stays true throughout, so the third back press closing the browser comes from
		// the browser itself and not from the WebView.
		shadowOf(web).setCanGoBack(true);
		visit(browser, "http://one.example/");
		visit(browser, "http://two.example/");

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Reports the previous page as finished after the first back press.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://one.example/");
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(browser.isFinishing());
		// The page on show when the browser closed is stored as the last page.
		assertEquals("http://one.example/", new HistoryPreferences(browser).getLastPage());

		// A fresh browser with a window index is taken through pause, stop and restart, and it
		// then reloads the stored last page.
		ActivityController<SafeWebBrowser> again = Robolectric.buildActivity(SafeWebBrowser.class,
				new Intent().putExtra(SafeWebBrowser.VISIT_WINDOW_IDX, 0)).setup();
		again.pause().stop().restart();
		web = webOf(again.get());
		assertEquals("http://one.example/", loaded());
		again.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// On the reloaded page there is nothing to go back to, so one back press closes the
		// browser.
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void aLinkFromAnotherAppOpensWithTheSafeSearchQueryOrClosesWithoutAChild() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bing.com/search?q=cats"));
		web = webOf(Robolectric.buildActivity(SafeWebBrowser.class, view).setup().get());
		// A link from another app gets Bing's adlt=strict added.
		assertEquals("https://www.bing.com/search?q=cats&adlt=strict", loaded());

		RangerApp.APP.getProfile().childID = 0;
		// With childID set to 0, the browser finishes at once instead of opening the link.
		assertTrue(Robolectric.buildActivity(SafeWebBrowser.class, view).setup().get().isFinishing());
	}

	@Test
	public void makeSafeSelfURLAddsTheQueryOnceAndOnlyForSearchHosts() {
		// With no query, the added parameters begin with ?.
		assertEquals("http://www.google.com/search?safe=active&save=on", SafeWebBrowser.makeSafeSelfURL("http://www.google.com/search"));
		assertEquals("http://search.yahoo.com/search?p=x&s=1", SafeWebBrowser.makeSafeSelfURL("http://search.yahoo.com/search?p=x"));
		// A URL that already has the parameter is left unchanged, so it is never added twice.
		assertEquals("http://www.bing.com/?q=x&adlt=strict", SafeWebBrowser.makeSafeSelfURL("http://www.bing.com/?q=x&adlt=strict"));
		// The parameters go before the fragment.
		assertEquals("http://www.google.com/search?q=x&safe=active&save=on#top", SafeWebBrowser.makeSafeSelfURL("http://www.google.com/search?q=x#top"));
		// Without a scheme the URL is not rewritten, even for a search host.
		assertEquals("www.google.com/search?q=x", SafeWebBrowser.makeSafeSelfURL("www.google.com/search?q=x"));
		assertEquals("http://kids.example/?q=x", SafeWebBrowser.makeSafeSelfURL("http://kids.example/?q=x"));
		assertNull(SafeWebBrowser.makeSafeSelfURL(null));
	}
}
