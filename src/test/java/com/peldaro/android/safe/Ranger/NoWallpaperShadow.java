package com.peldaro.android.safe.Ranger;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service, registered in robolectric.properties: Robolectric
 * 4.18.1's own wallpaper shadow names a class that SDK 35 lacks and fails to load, so this one takes
 * its place and answers that no wallpaper is set.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperShadow {
	@Implementation
	protected Drawable getDrawable() {
		return null;
	}
}
