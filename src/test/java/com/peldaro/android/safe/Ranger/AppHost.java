package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric as the app's host: starts the launcher activity as Android does, then creates each
 * service the app starts and opens each of its activities that is started, waiting out the splash.
 */
public final class AppHost {
	private AppHost() {
	}

	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
		return follow(Robolectric.buildActivity(SplashScreen.class, main).setup().get());
	}

	/**
	 * Launches the app with a child id stored, which opens the browser.
	 */
	public static SafeWebBrowser launchWithAChild() {
		RangerApp app = (RangerApp) RuntimeEnvironment.getApplication();
		app.getProfile().childID = 1001;
		app.saveProfile();
		return (SafeWebBrowser) launch();
	}

	/**
	 * Runs what is due on the main thread and opens what the app started, until an intent for
	 * another app (or none) is next; that one stays queued. Returns the activity on top.
	 */
	public static Activity follow(Activity top) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = app.getNextStartedService();
			if (service != null) {
				Robolectric.buildService(classOf(service).asSubclass(Service.class), service).create();
				continue;
			}
			Intent next = app.peekNextStartedActivity();
			if (next == null && top instanceof SplashScreen && !top.isFinishing()) {
				// The splash shows on the first boot: wait it out as a user does.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				continue;
			}
			if (next == null || classOf(next) == null)
				return top;
			app.getNextStartedActivity();
			top = Robolectric.buildActivity(classOf(next).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lets the main thread run, as the server's answers arrive, until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		fail("timed out");
	}
}
