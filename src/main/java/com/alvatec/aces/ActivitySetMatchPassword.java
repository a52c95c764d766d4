/*
 * Lets the user set or clear the password of the match whose id arrives in the "matchuuid" intent
 * extra. Two masked fields must agree before anything is sent, and a checkbox can unmask both. An
 * empty password first needs confirmation in a warning dialog. The change then runs in an
 * AsyncTask that calls Match.setPassword off the UI thread while a progress dialog shows and the
 * screen orientation is held fixed. On success the activity finishes; on failure it shows an error
 * dialog.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class ActivitySetMatchPassword extends Activity {
	/**
	 * Read once in onCreate; null if the intent carries no "matchuuid" extra.
	 */
	String						matchUUID;
	EditText					password;
	EditText					confirm;
	
	/**
	 * Not cancelable, so the user cannot dismiss it while the request is running.
	 */
	ProgressDialog				loading;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it from the background task run
	 * on the UI thread.
	 */
	Handler						mHandler;
	
	@Override
	public void onResume(){
		super.onResume();
		// Called directly so the background matches the current configuration on every resume, not
		// only when a configuration change is delivered.
		onConfigurationChanged(getResources().getConfiguration());
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Tablets pick a landscape or portrait image; other devices always get the portrait image.
	    // On a tablet, an orientation that is neither leaves the background unchanged.
	    if(DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet){
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
			}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
			}
		}else{
			findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpassword);
		
		((MatchMGR)this.getApplication()).checkIfBootedFromMemory();
		
		mHandler = new Handler();
		
		loading = new ProgressDialog(ActivitySetMatchPassword.this);
    	loading.setMessage("Please Wait");
    	loading.setCancelable(false);
    	
		matchUUID = getIntent().getStringExtra("matchuuid");
		
		password = (EditText)findViewById(R.id.password);
		password.setTransformationMethod(new PasswordTransformationMethod());
		
		confirm = (EditText)findViewById(R.id.confirm);
		confirm.setTransformationMethod(new PasswordTransformationMethod());
		
		((CheckBox)findViewById(R.id.showPassword)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each field's selection is read before its transformation method is swapped and
				// restored afterward, so the cursor stays where it was. A null method shows plain
				// text.
				if(isChecked){
					int start = password.getSelectionStart();
					int end = password.getSelectionEnd();
					password.setTransformationMethod(null);
					password.setSelection(start,end);
					
					start = confirm.getSelectionStart();
					end = confirm.getSelectionEnd();
					confirm.setTransformationMethod(null);
					confirm.setSelection(start,end);
				}else{
					int start = password.getSelectionStart();
					int end = password.getSelectionEnd();
					password.setTransformationMethod(new PasswordTransformationMethod());
					password.setSelection(start,end);
					
					start = confirm.getSelectionStart();
					end = confirm.getSelectionEnd();
					confirm.setTransformationMethod(new PasswordTransformationMethod());
					confirm.setSelection(start,end);
				}
			}
		});
		
		findViewById(R.id.submit).setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View v) {

				// Three outcomes: unequal text shows dialog 1; equal but empty text shows the
				// dialog 2 warning; any other equal text starts the update at once.
				if(!(password.getText().toString().equals(confirm.getText().toString()))){
					showDialog(1);
				}else{
					//If the text matches then attempt to set the password
					if(password.getText().toString().equals("")){
						//Warn them that deleting the password removes protection from the match and ask them if they want to
						showDialog(2);
					}else{
						new setPasswordBackground().execute();
					}
				}
			}
		});

	}
	@Override
	protected Dialog onCreateDialog(int id) {
        AlertDialog	alert = null;
        
    	if(id == 1){//Password Doesn't Match
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Text Doesn't Match")
                   .setCancelable(true)
                   .setMessage("The two passwords entered do not match. Please double check their validity and try again.")
                   .setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   });
            alert = builder.create();
        }
    	if(id == 2){//Warn about empty password
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning")
                   .setCancelable(true)
                   .setMessage("Sending an empty password will remove password protection from the match. Are you sure you want to do that?")
                   .setPositiveButton("Save", new DialogInterface.OnClickListener(){
                   	   public void onClick(DialogInterface dialog, int which){
                   		   // Confirming the warning starts the same task as a non-empty submit,
                   		   // and it sends the empty string.
                   		   new setPasswordBackground().execute();
                   	   }
                   })
                   .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                	   public void onClick(DialogInterface dialog, int which){
                		   dialog.dismiss();
                	   }
                   });
            alert = builder.create();
        }
        if(id == 3){//Some other error occurred
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error")
                   .setCancelable(true)
                   .setMessage("An error occurred while trying to change the match password. Check your internet connection and try again.")
                   .setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   });
            alert = builder.create();
        }
        return alert;
	}
	
	private class setPasswordBackground extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Showing the dialog and locking orientation must happen on the UI thread. post is
			// asynchronous, so the network call below may begin before they take effect. Locking
			// to the current orientation keeps a rotation from recreating the activity while the
			// request is in flight.
			mHandler.post(new Runnable(){
				public void run(){
					loading.show();
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}else{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			});
			
			// Both the match id and the password text are read here on the worker thread. The
			// Boolean result goes to onPostExecute.
			return Match.setPassword(matchUUID, password.getText().toString());
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			mHandler.post(new Runnable(){
				public void run(){
					try{
						// Any exception from dismiss is swallowed, so unlocking the orientation
						// and handling the result still run.
						loading.dismiss();
					}catch(Exception E){}
					
					// Releases the lock set in doInBackground so rotation works again.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					
					// Success closes the screen. Failure keeps it open and shows dialog 3, leaving
					// the fields filled so the user can retry.
					if(success){
						finish();
					}else{
						showDialog(3);
					}
				}
			});
		}
	}
}
