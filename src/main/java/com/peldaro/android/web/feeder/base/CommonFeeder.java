/*
 * Base feeder that keeps the construction Context for its subclasses.
 */
package com.peldaro.android.web.feeder.base;

import android.content.Context;

public abstract class CommonFeeder {
	protected Context mContext;
	
	public CommonFeeder(Context context) {
		mContext = context;
	}
}
