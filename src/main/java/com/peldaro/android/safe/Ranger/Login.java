/*
 * Lets the user either log in or register a parent account with a child name, sends the form to
 * the server and reacts to the reply. Two menu buttons switch the mode by flipping the
 * buttonRegister and buttonLogin flags and by showing or hiding the confirm field. The shared
 * submit button runs validationCheck and then register, which posts the form through HttpFeeder
 * with this activity as the listener. The reply comes back to onSuccess or onFailed. A positive
 * child id is saved in the app profile and opens SafeWebBrowser; anything else shows a dialog and
 * re-enables the submit button.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.Utils;
import com.peldaro.android.web.feeder.base.HttpFeeder;
import com.peldaro.android.web.feeder.base.HttpFeederListener;
import com.peldaro.android.web.feeder.base.HttpQueueItem;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener, HttpFeederListener
{	
	private Button registerMenu;
	private Button loginMenu;	
	private String mEmail;
	private String mPass;
	private String mConfirm;
	private String mChildName;
	private EditText mETEmail;
	private EditText mEtPass;
	private EditText mETConfirm;
	private EditText mETChildsName;
	private Button mBtnRegister;	
	private ProgressBar mPBProgress;
	/**
	 * Both mode flags start false, so until a menu button is tapped the confirm checks are skipped
	 * and register posts to the register URL.
	 */
	private boolean buttonRegister;
	private boolean buttonLogin;
	/**
	 * register falls back to the plain Constant.app_version while this is still null.
	 */
	private String mAppType=null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);
		mETEmail = (EditText) findViewById(R.id.etParentEmail);
		mEtPass = (EditText) findViewById(R.id.etPassword);
		mETConfirm = (EditText) findViewById(R.id.etConfirmPassword);
		mETChildsName = (EditText) findViewById(R.id.etChildName);
		mBtnRegister = (Button) findViewById(R.id.btnRegister);		
		
		registerMenu = (Button) findViewById(R.id.registerMenu);
		loginMenu = (Button) findViewById(R.id.loginMenu2);
		registerMenu.setOnClickListener(registerMenu_f);
		loginMenu.setOnClickListener(loginMenu_f);
		mPBProgress = (ProgressBar) findViewById(R.id.pbProgress);
		mPBProgress.setVisibility(View.GONE);
		mBtnRegister.setOnClickListener(this);
		
		// The app version sent to the server is prefixed by the app flavour
		switch (RangerApp.APP.mAppType)
    	{
    	case APP_LITE:
    		mAppType=Constant.app_version;
    		break;
    	case APP_GPS:
    		mAppType="g"+Constant.app_version;
    		break;
    	case TABLET_APP_LITE:
    		mAppType="t"+Constant.app_version;
    		break;
    	case TABLET_APP_GPS:
    		mAppType="tg"+Constant.app_version;
    	}		
	}
	/**
	 * Copies the four fields into the m* strings that register later sends. It shows one dialog
	 * for the first failed check, in this order: email format, password, confirm (register mode
	 * only), child name, then password and confirm match (register mode only). It returns true
	 * only when every check passes, so register must run after it to send current values.
	 */
	private boolean validationCheck()
	{
		boolean returnVal = false;
		mEmail = mETEmail.getText().toString();
		mPass = mEtPass.getText().toString();
		mConfirm = mETConfirm.getText().toString();		
		mChildName = mETChildsName.getText().toString();
		
		// One builder serves every branch and only the message differs, so at most one dialog is
		// shown per call.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.register_failed_title);
		dialog.setPositiveButton(getResources().getString(R.string.dlg_ok), mCloseListener);
		
		if(!Utils.checkEmailFormat(mEmail))
		{
			dialog.setMessage(getResources().getString(R.string.register_invalid_email));
			dialog.show();
		}
		else if((mPass == null) || (mPass.equals("")))
		{
			dialog.setMessage(getResources().getString(R.string.register_invalid_password));
			dialog.show();
		}
		else if((buttonRegister == true) && ((mConfirm == null) || (mConfirm.equals(""))))
		{
			dialog.setMessage(getResources().getString(R.string.register_invalid_password));
			dialog.show();
		}
		else if((mChildName == null) || (mChildName.equals("")))
		{
			dialog.setMessage(getResources().getString(R.string.register_invalid_childname));
			dialog.show();
		}
		else
		{
			if((buttonRegister == true) && (!mPass.equals(mConfirm)))
			{
				dialog.setMessage(getResources().getString(R.string.register_invalid_password_mismatch));
				dialog.show();
			}
			else
			{
				returnVal = true;
			}
		}
		return returnVal;
	}
	
	/**
	 * Switches to register mode: shows the confirm field, highlights this menu button and relabels
	 * the submit button.
	 */
	private View.OnClickListener registerMenu_f = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mETConfirm.setVisibility(View.VISIBLE);
			registerMenu.setBackgroundResource(R.drawable.btn_touched);
			loginMenu.setBackgroundResource(R.drawable.btn_normal);
			mBtnRegister.setText(R.string.register_btn_register_name);
			buttonRegister = true;
			buttonLogin = false;
		}
	};
	
	/**
	 * Switches to login mode; the confirm field is hidden and validationCheck no longer looks at
	 * it.
	 */
	private View.OnClickListener loginMenu_f = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mETConfirm.setVisibility(View.GONE);
			loginMenu.setBackgroundResource(R.drawable.btn_touched);
			registerMenu.setBackgroundResource(R.drawable.btn_normal);
			mBtnRegister.setText(R.string.register_btn_login_name);
			buttonRegister = false;
			buttonLogin = true;
		}
	};
		
		
	/**
	 * Stores the server's child id in the shared profile and persists it; saveProfile also re-runs
	 * the location filtering check.
	 */
	private void setChildID(int a_child_id)
	{
		RangerApp.APP.getProfile().childID = a_child_id;
		RangerApp.APP.saveProfile();
	}
	
	private void setQRCodeID(String code)
	{
		RangerApp.APP.qrCodeID=code;
		RangerApp.APP.saveProfile();
	}
	
	/**
	 * Builds the form from the fields captured by validationCheck, with childLevel fixed at "2".
	 * Login mode posts to the login URL, and any other state posts to the register URL. The
	 * visible progress bar and the disabled button block a second submission until onSuccess or
	 * onFailed resets them. Any exception, such as a malformed URL, is only printed and leaves the
	 * button enabled.
	 */
	private void register()
	{
		try
		{
			ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();

			parms.add(new BasicNameValuePair("platform", Constant.platform));
			parms.add(new BasicNameValuePair("language", Constant.language));
			if(mAppType!=null)
			{
				parms.add(new BasicNameValuePair("appVersion", mAppType));
			}
			else
			{
				parms.add(new BasicNameValuePair("appVersion", Constant.app_version));
			}
			parms.add(new BasicNameValuePair("parentEmail", mEmail));
			parms.add(new BasicNameValuePair("parentPassword", mPass));
			parms.add(new BasicNameValuePair("childName", mChildName));
			parms.add(new BasicNameValuePair("childLevel", "2"));
			
			if(buttonLogin==true)
			{
				HttpFeeder.FEEDER.getResponseStrForPostMethod(new URL(Constant.WEB_LOGIN_API_URL), parms, this, null, false, false);
			}
			else
			{
				HttpFeeder.FEEDER.getResponseStrForPostMethod(new URL(Constant.WEB_REGISTER_API_URL), parms, this, null, false, false);
			}
			mPBProgress.setVisibility(View.VISIBLE);
			mBtnRegister.setEnabled(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Both branches do the same thing; the mode only matters inside validationCheck and register.
	 */
	public void onClick(View src) 
	{
		if (src == mBtnRegister)
	     {			
			if(buttonLogin==true)
			{
				if(validationCheck())
				{
					register();
				}
			}
			else
			{
				if(validationCheck())
				{
					register();					
				}
			}
	     }		
	}

	/**
	 * Expects the request result to be a StringBuffer holding JSON. child_id starts at -1 and is
	 * set only when responseCode is "ok"; responseMessage then replaces the default failure text.
	 * Parsing stops at the first exception. An "ok" reply with child id 12 but no responseMessage
	 * still succeeds, while a reply that is not JSON keeps -1 and the default message.
	 */
	public void onSuccess(HttpQueueItem a_request) 
	{
		String strResponse = ((StringBuffer)a_request.result).toString();
		int child_id = -1;
		String strMessage = getString(R.string.register_failed);
		try
		{
			JSONObject root = new JSONObject(strResponse);
			if(root.getString("responseCode").equals("ok"))
			{
				child_id = Integer.parseInt(root.getString("responseValue"));				
			}
			strMessage = root.getString("responseMessage");
		}
		catch(Exception ex)
		{
		}
		
		// Zero or a negative id counts as failure, so an "ok" reply with responseValue 0 shows the
		// server message in a failure dialog.
		if(child_id > 0)
		{
			setChildID(child_id);
			Intent myIntent = new Intent(getBaseContext(), SafeWebBrowser.class);
			startActivity(myIntent);
			finish();
			mPBProgress.setVisibility(View.GONE);
			mBtnRegister.setEnabled(true);		
		}
		else
		{
			onFailed(getString(R.string.register_failed_title), strMessage);			
		}
	}
	
	public void onFailed(HttpQueueItem a_request) 
	{	
		onFailed(getString(R.string.register_failed_title), getString(R.string.register_failed));
	}
	
	/**
	 * Shared by both failure paths: shows the dialog and undoes what register did to the progress
	 * bar and the submit button.
	 */
	public void onFailed(String a_strTitle, String a_strContent) 
	{		 
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(a_strTitle);
		dialog.setPositiveButton(getResources().getString(R.string.dlg_ok), mCloseListener);
		dialog.setMessage(a_strContent);
		dialog.show();
		
		mPBProgress.setVisibility(View.GONE);
		mBtnRegister.setEnabled(true);
	}
	
	/**
	 * Returns early on a non-OK result or when there are no extras, and shows SCAN_RESULT as a
	 * toast only when it is non-empty.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	    if (resultCode != RESULT_OK) 
	    {
	      return;
	    }
	    Bundle bundle = intent.getExtras();
	    if (bundle == null) 
	    {
	      return;
	    }
	    String result = intent.getStringExtra("SCAN_RESULT");
	    if (result != null && result.length() > 0) 
	    { 
	      Toast.makeText(this, result, Toast.LENGTH_LONG).show();	      
	    }	    
	  }
	

	/**
	 * Shared by every dialog in this activity; it only dismisses the dialog.
	 */
	private DialogInterface.OnClickListener mCloseListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	};
	

}
