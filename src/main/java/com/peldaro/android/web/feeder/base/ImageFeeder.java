package com.peldaro.android.web.feeder.base;

import android.content.Context;

/**
 * The image feeder that FeederManager sets up beside the HTTP and XML feeders.
 */
public class ImageFeeder extends DataFeeder {
	public static ImageFeeder FEEDER;

	public static void init(Context context) {
		FEEDER = new ImageFeeder(context);
	}

	private ImageFeeder(Context context) {
		super(context);
	}
}
