/*
 * Checks which screen a launch opens: the login screen while no child is stored, then the browser
 * once a child ID has been put in the profile and saved.
 */
package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void freshInstallOpensLoginAndAStoredChildOpensTheBrowser() {
		assertTrue(AppHost.launch() instanceof Login);

		RangerApp.APP.getProfile().childID = 1001;
		RangerApp.APP.saveProfile();
		assertEquals(SafeWebBrowser.class, AppHost.launch().getClass());
	}
}
