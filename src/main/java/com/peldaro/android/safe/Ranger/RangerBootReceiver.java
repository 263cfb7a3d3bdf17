/*
 * Starts RangerService on any broadcast this receiver gets, unless RangerService.APP is already
 * set.
 */
package com.peldaro.android.safe.Ranger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RangerBootReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		if (RangerService.APP==null)
		{
			Log.d("ranger", "service lunched1");
			Intent mIntent = new Intent(context, RangerService.class);
			context.startService(mIntent);
			
		}	
	}

}
