package com.peldaro.android.safe.Ranger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app in Robolectric, its host here, and prints the
 * screen on top.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Activity top = AppHost.launch();
		System.out.println("Screen on top: " + top.getClass().getSimpleName());
	}
}
