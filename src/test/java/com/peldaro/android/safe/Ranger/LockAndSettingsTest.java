/*
 * Drives the lock screen, the settings screen and the home-page picker through their widgets, with
 * a child ID saved before each test so launches get past login. Helpers press pad digits or menu
 * items and return the screen that AppHost.follow yields. The lock is enabled either by writing
 * its preference straight into RangerApp.APP.prefs or by ticking it on the settings screen, and
 * the lock screen must read what either wrote. The last test covers RangerService opening the lock
 * over a foreground app and starting again on boot.
 */
package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.TextView;

import com.peldaro.android.safe.RangerTablet.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockAndSettingsTest {
	private Application app;

	@Before
	public void storeAChild() {
		app = RuntimeEnvironment.getApplication();
		RangerApp.APP.getProfile().childID = 1001;
		RangerApp.APP.saveProfile();
		// Clears RangerService.APP so that a value found there after a launch belongs to this
		// test.
		RangerService.APP = null;
	}

	private void enableLock() {
		RangerApp.APP.prefs.edit().putBoolean(app.getString(R.string.securitysetting_enablelock_key), true).commit();
	}

	/**
	 * Maps each digit to its pad button by char arithmetic: '8' - '0' = 8 picks Button08, and '0'
	 * picks button0. Any other character falls outside the ten-entry array.
	 */
	private static Activity press(Activity lock, String keys) {
		int[] ids = { R.id.button0, R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04,
				R.id.Button05, R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09 };
		for (char key : keys.toCharArray())
			lock.findViewById(ids[key - '0']).performClick();
		return AppHost.follow(lock);
	}

	private static Activity menu(Activity browser, int item) {
		shadowOf(browser).clickMenuItem(item);
		return AppHost.follow(browser);
	}

	@Test
	public void settingsChangedOnTheScreenAreWhatTheLockReads() {
		RangerSettingsActivity settings = (RangerSettingsActivity) menu(AppHost.launch(), R.id.tab_settings);
		// The lock counts as passed until the box is ticked and a code is set on the screen, which
		// shows that the screen writes the keys the lock reads.
		assertTrue(RangerApp.APP.isPassedLock());
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.securitysetting_enablelock_key))).setChecked(true);
		((EditTextPreference) settings.findPreference(app.getString(R.string.securitysetting_setpasscode_key))).setText("1234");
		((EditTextPreference) settings.findPreference(app.getString(R.string.securitysetting_passwordhint_key))).setText("the year");
		assertFalse(RangerApp.APP.isPassedLock());

		Activity lock = AppHost.launch();
		assertEquals("the year", ((TextView) lock.findViewById(R.id.password_hint_txt)).getText().toString());
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.appsetting_showhint_key))).setChecked(false);
		lock = AppHost.launch();
		// After show-hint is unticked, the hint field is empty, and the code 1234 set above still
		// opens the browser.
		assertEquals("", ((TextView) lock.findViewById(R.id.password_hint_txt)).getText().toString());
		assertTrue(press(lock, "1234") instanceof SafeWebBrowser);
	}

	@Test
	public void theCurrentPageChosenAsHomePageOpensWhenTheBrowserStartsWithoutAUrl() {
		// Filtering is static state, so it is off only while the address is entered and is back on
		// before the picker opens.
		SafeWebViewer.setFilteringEnabled(false);
		SafeWebBrowser browser = (SafeWebBrowser) AppHost.launch();
		BrowserTest.enter(browser, R.id.etAddress, "http://kids.example/home");
		SafeWebViewer.setFilteringEnabled(true);

		DefaultHomePageActivity home = (DefaultHomePageActivity) menu(browser, R.id.tab_homepage);
		home.findViewById(R.id.currentPage).performClick();
		// Choosing the current page closes the picker. A later launch with no URL must then load
		// that page.
		assertTrue(home.isFinishing());
		SafeWebBrowser started = (SafeWebBrowser) AppHost.launch();
		AppHost.waitFor(() -> "http://kids.example/home".equals(shadowOf(BrowserTest.webOf(started)).getLastLoadedUrl()));

		home = (DefaultHomePageActivity) menu(started, R.id.tab_homepage);
		home.findViewById(R.id.otherPage).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("http://other.example/");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the OK click finish before the start page is
		// read back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://other.example/", new HistoryPreferences(home).getStartPage());
	}

	@Test
	public void theLockScreenOpensTheBrowserOnTheRightCodeAndTheHomeScreenOnAWrongOne() {
		enableLock();
		Activity lock = AppHost.launch();
		assertTrue(lock instanceof LockScreen);
		// With the lock on and no code set, the hint names the initial code 8888.
		assertEquals("The initial passcode is 8888", ((TextView) lock.findViewById(R.id.password_hint_txt)).getText().toString());
		assertTrue(press(lock, "8888") instanceof SafeWebBrowser);

		// Resets the status the right code set, and the next launch is then driven as a lock
		// screen: a wrong code finishes it and starts a home-category intent.
		RangerApp.APP.setLockingStatus(false);
		lock = AppHost.launch();
		press(lock, "1238");
		assertTrue(lock.isFinishing());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		lock = AppHost.launch();
		lock.findViewById(R.id.btnEmergencyCall).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
	}

	/**
	 * Opens help, picks the third list item (index 2), types the answer and confirms. The looper
	 * is idled so that the latest toast is the one this click shows.
	 */
	private static String answerTheRecoveryQuestion(Activity lock, String answer) {
		lock.findViewById(R.id.buttonHelp).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(question).getView()).setText(answer);
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theRecoveryAnswerShowsThePasscode() {
		enableLock();
		// Rex is stored as the answer. A wrong answer gets a refusal, and the right one gets the
		// code 8888.
		RangerApp.APP.prefs.edit().putString(app.getString(R.string.securitysetting_question_key), "Rex").commit();
		Activity lock = AppHost.launch();
		assertEquals("Incorrect answer", answerTheRecoveryQuestion(lock, "Max"));
		assertEquals("Passcode is: 8888", answerTheRecoveryQuestion(lock, "Rex"));
	}

	@Test
	public void aForegroundBrowserMakesTheServiceOpenTheLockScreenAndBootStartsTheService() throws Exception {
		AppHost.launch();
		RangerService service = RangerService.APP;
		PackageInfo chrome = new PackageInfo();
		chrome.packageName = "com.android.chrome";
		chrome.applicationInfo = new ApplicationInfo();
		chrome.applicationInfo.packageName = chrome.packageName;
		// A package is installed and its process is reported in the foreground before the lock is
		// enabled.
		shadowOf(app.getPackageManager()).installPackage(chrome);
		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(chrome.packageName, 1, new String[] { chrome.packageName });
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(front));
		enableLock();

		// The service acts asynchronously, so the test waits for a recorded activity start and
		// checks that it asks to force the lock.
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent guard = shadowOf(app).peekNextStartedActivity();
		assertTrue(guard.getBooleanExtra(SplashScreen.PARM_FORCE_LOCK, false));
		// Every preference is cleared before that intent is followed, so the LockScreen reached
		// does not rest on a stored lock setting.
		RangerApp.APP.prefs.edit().clear().commit();
		service.onDestroy();
		assertTrue(AppHost.follow(null) instanceof LockScreen);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.follow(null);
		// After a boot broadcast, APP is set again and differs from the destroyed instance.
		assertTrue(RangerService.APP != null && RangerService.APP != service);
	}
}
