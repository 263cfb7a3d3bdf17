package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.Utils;

/**
 * The Activity will be the splash activity of the application
 * So it will show the splash screen.
 * After a while, it will check lock pattern and go Browser activity
 */
public class SplashScreen extends Activity {
	public static String PARM_FORCE_LOCK = "force_lock";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//init app
		RangerApp.APP.init(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Bundle bundle = getIntent().getExtras();
		
		//if the parm_force_lock is true, will check the password of parental panel
		if(bundle != null && bundle.getBoolean(PARM_FORCE_LOCK, false)){
			Intent intent = new Intent(this, LockScreen.class);
            startActivity(intent);
        } 
		else if (RangerApp.APP.isPassedLock())
		{
			if(RangerApp.isFirstBooting)
			{
				RangerApp.isFirstBooting = false;
				setContentView(R.layout.splash);
				MyCount ct = new MyCount(3000,3000);
				ct.start();
			}
			else
			{
				MyCount ct = new MyCount(0,0);
				ct.start();
			}

		}
		else {
			//checks lock pattern, if valid the parental panel the launch browser, else show lock screen again
			Intent intent = new Intent(this, LockScreen.class);
            startActivity(intent);
		}
	}
	
	
		
	final class MyCount extends CountDownTimer {
		
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			
			//create a new url to launch browser
			URLRecord urlRecord = new URLRecord("", "Untitled", Utils.getTimeSecs());
			
			//clear cache, put a new url to cache.
			//Note: it's to create a new tab
			RangerApp.APP.caches.clear();
			RangerApp.APP.caches.add(urlRecord);
			
			Intent myIntent = null;
			
			//if user hasn't registered their account, then move to Login activity
			if(RangerApp.APP.getProfile().childID == 0)
			{
				myIntent = new Intent(SplashScreen.this.getBaseContext(), Login.class);
			}
			else 
			{
				myIntent = new Intent(SplashScreen.this.getBaseContext(), SafeWebBrowser.class);
			}
			
			//pass the index of the first url into intent, then Browser activity will get this url
			myIntent.putExtra(SafeWebBrowser.VISIT_WINDOW_IDX, 0);
			
			//start Activity
			SplashScreen.this.startActivity(myIntent);
			
			//finish the activity to release all its resources back to OS
			SplashScreen.this.finish();
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
