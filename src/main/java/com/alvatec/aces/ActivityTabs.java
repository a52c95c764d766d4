/*
 * Hosts two tabs, Match and Tools, opening the one named by the tabToOpen extra, and reports
 * errors in dialogs. onCreate registers a local broadcast receiver for the error action, and
 * onDestroy unregisters it; a broadcast whose type extra is error shows the version mismatch
 * dialog. onResume loads the match through MatchMGR when none is loaded, and shows the read-error
 * dialog if that throws.
 */
package com.alvatec.aces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TabHost;

public class ActivityTabs extends TabActivity{
	
	TabHost tabHost;
	int index=0;
	Intent intent = new Intent();

	/**
	 * Receives only the error action registered in onCreate; other type values are ignored.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
				if (intent.getStringExtra("type").equals("error"))
				{
					Log.d("Aces", intent.getStringExtra("errorMessage"));
					showCustomDialog(1);
				}
		}
	};

	
	public void switchTab(int tab) 
	{
	    tabHost.setCurrentTab(tab);
	}	
	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		MatchMGR.baseActivity = this;
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("error"));

        // With no extras, getExtras returns null and the call throws, so the catch falls back to
        // the Match tab.
        try{        
        	index =    getIntent().getExtras().getInt("tabToOpen");
        } catch (Exception E) {
        	index = 0;
        }
        
        ((MatchMGR)getApplication()).checkIfBootedFromMemory();

        
        // Only tabs 0 and 1 exist, so any larger request opens the Tools tab; 2 becomes 1.
        if(index >= 2)
        {
        	Log.e("Practiscore", "update reference for Activity Tabs index");
        	index = 1;
        }
        setContentView(R.layout.tabs);

	    tabHost = getTabHost();
	    Resources res = getResources(); 
	    
	    TabHost.TabSpec spec = tabHost.newTabSpec("match"); 
	    spec.setIndicator("Match", res.getDrawable(R.drawable.target));
	      spec.setContent(new Intent(this, ActivityMatch.class));
	      tabHost.addTab(spec);
	
		      spec = tabHost.newTabSpec("tools");
	      spec.setIndicator("Tools", res.getDrawable(R.drawable.wrench));  		 
	      spec.setContent(new Intent(this, ActivitySync.class));
	      tabHost.addTab(spec);
	      // Must follow both addTab calls so the chosen index exists.
	      tabHost.setCurrentTab(index);
	}
	
	public void onResume() {
		super.onResume();
		
		try
		{
			// Loads only when no match is in memory, so returning to this screen does not reload
			// it.
			if (MatchMGR.currentMatch == null)	((MatchMGR)getApplication()).init(this);
		}
		catch (Exception E)
		{
			// onCreateDialog ignores the id and always builds the read-error dialog.
			showDialog(1);
		}
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)  {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Error While Initializing").setCancelable(true)
	    		.setMessage("There was an error while reading the match from file.")
	            .setNeutralButton("Close", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();

		return alert;
	}	
	
	
	/**
	 * Only index 1 sets a title and message; any other value shows a bare dialog with just the Ok
	 * button, whose empty handler leaves dismissal to the dialog itself.
	 */
	private void showCustomDialog(int index) 
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		if(index == 1)
		{
			alert.setTitle("Version Mismatch");
			alert.setMessage("The device trying to sync from this device need to be updated to the latest version to sync.");
		}
	
		 alert.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {  
		    	}
		});

		alert.show();
		
		
		
	}
}
