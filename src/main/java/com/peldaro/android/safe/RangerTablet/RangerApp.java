/*
 * Tablet entry point that reuses the base application class.
 */
package com.peldaro.android.safe.RangerTablet;

public class RangerApp extends com.peldaro.android.safe.Ranger.RangerApp
{
    @Override
    public void onCreate() {
        // Set before super.onCreate, so the base onCreate runs with this type already set.
        mAppType = APP_TYPE.TABLET_APP_LITE;
        super.onCreate();
    }
}
