/*
 * Tests the service's profile rounds and the filtering that follows location. Profile tests
 * register a child through Login, restart the app so its updater runs with that child, and step
 * the main looper's clock to reach each round. The area file is edited for one test and restored
 * in a finally block. Location tests set an area and a GPS app type directly, feed fixes through
 * the shadow LocationManager, read the static filtering flag and restore it to on. The last test
 * calls the XML profile parser directly.
 */
package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.peldaro.android.safe.Ranger.profile.Profile;
import com.peldaro.android.safe.Ranger.profile.ProfileFeeder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndLocationTest {
	/**
	 * The path is relative to the working directory the tests run from.
	 */
	private static final Path AREAS = Paths.get("stubs/areas.json");

	@Before
	public void startTheServiceAgain() {
		RangerService.APP = null;
	}

	private static void advance(long ms) {
		// Runs main-looper tasks that fall due within ms of simulated time, so timed rounds are
		// reached without waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Registers a child through Login, then starts the app again, so that the service's Updater
	 * begins its rounds with a child stored.
	 */
	private static int registerAChildAndRestart(String email) {
		LoginTest.register((Login) AppHost.launch(), email, "Mia");
		RangerService.APP = null;
		AppHost.launch();
		return RangerApp.APP.getProfile().childID;
	}

	@Test
	public void theFirstRoundStoresTheProfileTheServerReturns() throws Exception {
		String email = "area" + System.nanoTime() + "@mail.example";
		String areas = Files.readString(AREAS);
		Files.writeString(AREAS, areas.replaceFirst("\\{", "{\"" + email
				+ "\": {\"sw_lat\": 10.5, \"sw_lng\": 20, \"ne_lat\": 11, \"ne_lng\": 21.25},"));
		try {
			registerAChildAndRestart(email);
			advance(1);
			// One millisecond of clock starts the first round, and the child name appearing in
			// prefs marks its result as stored.
			AppHost.waitFor(() -> "Mia".equals(RangerApp.APP.prefs.getString(Constant.PREF_CHILD_NAME, "")));
		} finally {
			Files.writeString(AREAS, areas);
		}
		Profile profile = RangerApp.APP.getProfile();
		assertEquals(email, profile.parent_email);
		assertEquals(10.5, profile.limit_sw_lat, 0);
		assertEquals(21.25, profile.limit_ne_lng, 0);
		// The limit is also stored in prefs, as a string.
		assertEquals("21.25", RangerApp.APP.prefs.getString(Constant.PREF_LIMIT_NE_LNG, ""));
	}

	@Test
	public void aFailedRoundIsRetriedAfterFiveSeconds() throws Exception {
		LoginTest.register((Login) AppHost.launch(), "retry" + System.nanoTime() + "@mail.example", "Mia");
		int childId = RangerApp.APP.getProfile().childID;
		// An unknown child ID makes the first round fail. The real sleep lets its request return,
		// and idling delivers the failure.
		RangerApp.APP.getProfile().childID = 999999;
		RangerService.APP = null;
		AppHost.launch();
		advance(1);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		RangerApp.APP.getProfile().childID = childId;
		// With the ID restored, the name is still empty 4990 ms later. Another 10 ms reaches the
		// 5000 ms retry, which succeeds.
		advance(4990);
		assertEquals("", RangerApp.APP.getProfile().child_name);
		advance(10);
		AppHost.waitFor(() -> "Mia".equals(RangerApp.APP.getProfile().child_name));
	}

	private static void fix(LocationManager locations, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The area runs from latitude 10 to 11 and longitude 20 to 21. Filtering starts off so that
	 * turning it on can be seen.
	 */
	private static LocationManager gpsAppWithAnArea() {
		RangerApp.APP.mAppType = RangerApp.APP_TYPE.TABLET_APP_GPS;
		Profile area = new Profile();
		area.limit_sw_lat = 10;
		area.limit_sw_lng = 20;
		area.limit_ne_lat = 11;
		area.limit_ne_lng = 21;
		RangerApp.APP.getProfile().childID = 1001;
		RangerApp.APP.setProfile(area);
		SafeWebViewer.setFilteringEnabled(false);
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void withAGpsAppTypeAFixInsideTheAreaTurnsFilteringOnAndOneOutsideOff() {
		LocationManager locations = gpsAppWithAnArea();
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(AppHost.launch() instanceof SafeWebBrowser);

		// The point 10.5, 20.5 lies inside both ranges.
		fix(locations, 10.5, 20.5);
		assertTrue(SafeWebViewer.isFilteringEnabled());
		assertEquals(20.5, GPSUpdater.UPDATER.mLastLocation.getLongitude(), 0);

		// inside the latitude range only
		Robolectric.buildActivity(SafeWebBrowser.class).setup();
		// Longitude 50 is outside 20 to 21, so filtering goes off even though the latitude fits.
		fix(locations, 10.5, 50);
		assertFalse(SafeWebViewer.isFilteringEnabled());
		SafeWebViewer.setFilteringEnabled(true);
	}

	@Test
	public void locationTurnedOnAfterTheDialogIsFoundByThePolling() {
		LocationManager locations = gpsAppWithAnArea();
		// With both providers off, the browser shows a dialog. Enabling network afterwards and
		// giving it a last known fix must be found by polling, not by a fix event.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertTrue(AppHost.launch() instanceof SafeWebBrowser);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(10.5);
		location.setLongitude(20.5);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		AppHost.waitFor(() -> GPSUpdater.UPDATER.mLastLocation != null);
		assertEquals(20.5, GPSUpdater.UPDATER.mLastLocation.getLongitude(), 0);
		SafeWebViewer.setFilteringEnabled(true);
	}

	private static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void parseProfileNeedsAProfileElementAndReadsABadNumberAsZero() throws Exception {
		Profile profile = new Profile();
		profile.child_name = "kept";
		// A response without a profile element returns false and leaves the profile unchanged.
		assertFalse(ProfileFeeder.FEEDER.parseProfile(xml("<response><error>Unknown child</error></response>"), profile));
		assertEquals("kept", profile.child_name);

		profile.limit_ne_lat = 5;
		// sw_lat "north" is read as 0 and sw_lng 2.5 is taken. Fields the element lacks,
		// child_name and ne_lat, keep their values.
		assertTrue(ProfileFeeder.FEEDER.parseProfile(xml(
				"<response><profile><parent_email>p@mail.example</parent_email><sw_lat>north</sw_lat><sw_lng>2.5</sw_lng></profile></response>"), profile));
		assertEquals("p@mail.example", profile.parent_email);
		assertEquals("kept", profile.child_name);
		assertEquals(0, profile.limit_sw_lat, 0);
		assertEquals(2.5, profile.limit_sw_lng, 0);
		assertEquals(5, profile.limit_ne_lat, 0);
	}
}
