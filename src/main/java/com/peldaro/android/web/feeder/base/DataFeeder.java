/*
 * Feeder that only passes its Context up to the base class.
 */
package com.peldaro.android.web.feeder.base;

import android.content.Context;

public class DataFeeder extends CommonFeeder {
	public DataFeeder(Context context) {
		super(context);
	}
}
