/*
 * Shows a passcode screen with the wallpaper as background, an optional hint, a keypad and an
 * emergency dial button. Keypad clicks add digits to a field that blocks direct touch. A text
 * watcher compares that field with the stored passcode once their lengths match. A match returns
 * to SplashScreen, and a mismatch goes to the home screen; both finish this activity. The help
 * button opens a menu for the home screen, the hint, a recovery question that reveals the
 * passcode, or an email chooser. SCREEN holds the live instance between onCreate and onDestroy.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldaro.android.safe.RangerTablet.R;

public class LockScreen extends Activity implements View.OnClickListener {

	/**
	 * Static handle to the current instance so other code can reach it; onDestroy sets it back to
	 * null.
	 */
	public static LockScreen SCREEN = null;
	private Button mBtnEmergencyCall;
    private LinearLayout mLLBG;

    /**
     * Twelve keypad buttons, ten digits plus help and clear; the loop in onCreate gives each one
     * the same background and listeners.
     */
    private int[] btnIds = {
    		R.id.button0, R.id.Button01, R.id.Button02, R.id.Button03,
    		R.id.Button04, R.id.Button05, R.id.Button06, R.id.Button07,
    		R.id.Button08, R.id.Button09, R.id.buttonHelp, R.id.buttonClear,
    };
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		SCREEN = this;
		
        setContentView(R.layout.lock_screen);
        mLLBG = (LinearLayout)findViewById(R.id.lock_screen);
        // Any failure while reading the wallpaper is only logged, and the layout keeps its own
        // background.
        try{
        	WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
    		Drawable wallpaperDrawable = wallpaperManager.getDrawable();
    		
    		if(wallpaperDrawable != null){
    			mLLBG.setBackgroundDrawable(wallpaperDrawable);
    			
    		}
        }catch(Exception e){
			e.printStackTrace();
        }  
        // The hint is shown unless the setting has been turned off, since the default is true.
        boolean showHint = RangerApp.APP.prefs.getBoolean(
				getResources().getString(
						R.string.appsetting_showhint_key), true);
		if( showHint){
			TextView tv = (TextView)findViewById(R.id.password_hint_txt);
			tv.setText(RangerApp.APP.prefs.getString(
					getString(R.string.securitysetting_passwordhint_key),getString(R.string.InitialPasscode)));
		}else{
			TextView tv = (TextView)findViewById(R.id.password_hint_txt);
			tv.setText("");
		}
		
		int len = btnIds.length;
		for(int i=0; i<len; i++) {
			
			final Button btn = ((Button)findViewById(btnIds[i]));
			btn.setBackgroundDrawable(createButtonDrawable());
			btn.setOnClickListener(LockScreen.this);
			// After a button is released, its background is replaced with a fresh drawable 200 ms
			// later on the UI thread.
			btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Restore the normal background shortly after release
						new Handler().postDelayed(new Runnable() {
							public void run() {
								((Button)v).setBackgroundDrawable(createButtonDrawable());
							}
						}, 200);					
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// receives the tap.
					return false;
				}
						
			});
		}
        
		etPasscode = (EditText)findViewById(R.id.editText1);
		etPasscode.setText("");
		// Block direct touch input; the passcode is entered through the buttons
		etPasscode.setOnTouchListener(new View.OnTouchListener(){
			@Override
            public boolean onTouch (View v, MotionEvent event){
           // Consuming every touch keeps the field from taking focus or opening a soft keyboard,
           // so input comes only from onClick.
           return true; 
           }
		});
		etPasscode.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// The stored passcode is read anew on every change, so a change to the setting
				// takes effect without recreating the screen.
				String password = RangerApp.APP.prefs.getString(getString(R.string.securitysetting_setpasscode_key),"8888");
				// The check runs only when the lengths are equal. Example: with a four-digit
				// passcode the first three digits do nothing, and the fourth decides match or
				// mismatch.
				if(s.toString().length()==password.length()){
					
					if(s.toString().equals(password)){
						RangerApp.APP.setLockingStatus(true);
			            Intent intent = new Intent(LockScreen.this, SplashScreen.class);
			            // Tells SplashScreen not to force the lock again; CLEAR_TOP drops
			            // activities above an existing SplashScreen.
			            intent.putExtra(SplashScreen.PARM_FORCE_LOCK, false);
			            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            LockScreen.this.startActivity(intent);
			            finish();
					}
					else{
						// wrong passcode: go to the home screen
						Toast.makeText (LockScreen.this, "Password is wrong, will close app", Toast.LENGTH_LONG).show();
						Intent intent = new Intent ();
						// Launching the home category sends the user to the launcher, and finish
						// removes this screen.
						intent.setAction (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						LockScreen.this.startActivity (intent);
						finish();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });
		
		mBtnEmergencyCall = (Button)findViewById(R.id.btnEmergencyCall);
		mBtnEmergencyCall.setOnClickListener(mEmergencyCallClicked);
		
		
	}
    private View.OnClickListener mEmergencyCallClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			Uri callUri = Uri.parse("tel://" + "911");
			Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
			// NO_HISTORY keeps the dialer off the back stack, and NEW_TASK starts it in its own
			// task.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(callIntent);
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("lockscreen paused");
	}
	

	protected void onDestroy() {
		super.onDestroy();
		
		System.out.println("lockscreen destroyed");
		SCREEN = null;
	}
	
	/**
	 * Registers the system default button drawable for the not-pressed state only; no drawable is
	 * given for the pressed state.
	 */
	private StateListDrawable createButtonDrawable() {
		StateListDrawable states = new StateListDrawable();
		Drawable normalDrawable = getResources().getDrawable(android.R.drawable.btn_default);
		states.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);
		return states;
	}
	
	/**
	 * Assigned in onCreate; onClick and the text watcher both depend on it being set first.
	 */
	private EditText etPasscode;

	/**
	 * Each digit button adds one character by replacing the whole text, which fires the text
	 * watcher; clear empties the field.
	 */
	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.button0){
			etPasscode.setText(etPasscode.getText()+"0");
		}else if(v.getId()==R.id.Button01){
			etPasscode.setText(etPasscode.getText()+"1");
		}else if(v.getId()==R.id.Button02){
			etPasscode.setText(etPasscode.getText()+"2");
		}else if(v.getId()==R.id.Button03){
			etPasscode.setText(etPasscode.getText()+"3");
		}else if(v.getId()==R.id.Button04){
			etPasscode.setText(etPasscode.getText()+"4");
		}else if(v.getId()==R.id.Button05){
			etPasscode.setText(etPasscode.getText()+"5");
		}else if(v.getId()==R.id.Button06){
			etPasscode.setText(etPasscode.getText()+"6");
		}else if(v.getId()==R.id.Button07){
			etPasscode.setText(etPasscode.getText()+"7");
		}else if(v.getId()==R.id.Button08){
			etPasscode.setText(etPasscode.getText()+"8");
		}else if(v.getId()==R.id.Button09){
			etPasscode.setText(etPasscode.getText()+"9");
		}else if(v.getId()==R.id.buttonClear){
			etPasscode.setText("");
		}
		else if(v.getId()==R.id.buttonHelp){
			AlertDialog.Builder dialog = new AlertDialog.Builder (this);
			dialog.setTitle ("Password recovery option");
			
			// The order of these items must match the switch cases 0 to 3 below.
			String[] helpmenu = new String[]{"Home Screen", "Password Hint", "Passcode recovery question", "Contact developer"};
			dialog.setItems (helpmenu, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						Intent intent = new Intent ();
						intent.setAction (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						LockScreen.this.startActivity (intent);
						finish();
						break;
					case 1:
						String hintKey = RangerApp.APP.prefs.getString(getString(R.string.securitysetting_passwordhint_key),getString(R.string.InitialPasscode));
						Toast.makeText (LockScreen.this, hintKey, Toast.LENGTH_LONG).show();
						break;
					case 2:
						String noChallenge = "No challenge question answer was set.";
						// The value under the question key is used both to see whether recovery
						// was set up and as the expected answer.
						String challenge = RangerApp.APP.prefs.getString(getString(R.string.securitysetting_question_key),noChallenge);
						if(challenge.equals (noChallenge))
						{
							Toast.makeText (LockScreen.this, noChallenge, Toast.LENGTH_LONG).show();
							break;
						}
						
						android.app.AlertDialog.Builder setQuestionDlg = new AlertDialog.Builder (LockScreen.this);
					
						setQuestionDlg.setTitle(R.string.securitysetting_question_dlg_title);
												
						final EditText recoveryAnswer = new EditText(LockScreen.this);
						recoveryAnswer.setHint(getResources().getString(R.string.securitysetting_question_dlg_msg));
						setQuestionDlg.setView (recoveryAnswer);
						
						setQuestionDlg.setPositiveButton ("Show password", new DialogInterface.OnClickListener ()
						{
							@Override
							public void onClick(DialogInterface dialog, int which){
									String str = recoveryAnswer.getText().toString();
									String correctAnswer = RangerApp.APP.prefs.getString(getString(R.string.securitysetting_question_key),"");
									// An empty stored answer never matches, so a blank entry
									// cannot reveal the passcode.
									if(str.equals(correctAnswer)&& !correctAnswer.equals(""))
									{//right answer
										String password = RangerApp.APP.prefs.getString(getString(R.string.securitysetting_setpasscode_key),getString(R.string.securitysetting_setpasscode_default_value));
										Toast.makeText (LockScreen.this, "Passcode is: "+password, Toast.LENGTH_LONG).show();
										
									}
									else{
										Toast.makeText (LockScreen.this, "Incorrect answer", Toast.LENGTH_LONG).show();
									}
							}});
						
						setQuestionDlg.setNegativeButton ("Cancel", new DialogInterface.OnClickListener ()
						{
							@Override
							public void onClick(DialogInterface dialog, int which){
									 dialog.dismiss();
							}});
						setQuestionDlg.show();	
					break;
					
					case 3:
						// Opens a chooser so the user picks the app that sends the email.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
						emailIntent.setType("plain/text");   
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});  
						LockScreen.this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
						break;
					}
					// Dismisses the menu after each choice.
					dialog.dismiss();
				}
			});
			dialog.show ();
		}
	}
	
	/**
	 * Same as calling unlock(true).
	 */
	public void unlock(){
		unlock(true);
	}
	/**
	 * Closes the lock screen by finishing the activity; the flag does not change the outcome.
	 */
	public void unlock(boolean gotoNextStatus){
		finish();
	}

}
