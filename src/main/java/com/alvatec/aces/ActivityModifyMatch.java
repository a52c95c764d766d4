/*
 * Lets the user create a new match or edit a stored one, depending on the "index" intent extra,
 * where -1 means a new match. onCreate wires the form, loads the stored match into `selected` when
 * editing, and fills name, date, scoring spinners and password fields from it. The Save button
 * checks the password when securing is on, then either finishes without writing when nothing
 * changed or calls saveMatch, which builds a fresh Match from the form and hands it to the
 * application's addMatch or editMatch. matchHasChanged compares the form against `selected` and
 * drives both that shortcut and the Back-key prompt. mYear, mMonth and mDay are shared by the date
 * picker and the date text, and that text is parsed back into a date when saving and comparing.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityModifyMatch extends Activity
{
	/**
	 * Position of the edited match in MatchMGR.allMatchIDs, or -1 for a new match; every
	 * add-versus-edit branch in this class tests this value.
	 */
	int index=-1;
	/**
	 * Set only for a new match in onCreate; saveMatch uses it as the new match ID and as the salt
	 * of the password hash.
	 */
	String UUID;
	private static final int DIALOG_MODESWITCH = 10;
	LinearLayout OutLine, AD;
	EditText matchName;
	/**
	 * Filled from the stored definition when editing; for a new match it stays a default Match, so
	 * reads of its fields see defaults.
	 */
	Match selected = new Match();
	TextView mDateDisplay, deviceCode, deviceSSID;
	Button mPickDate;
	EditText setPoints,pass,passConfirm;
	Spinner scoreType;
	Spinner useSDQ;
	ToggleButton securedMatchToggle;
	TextView secureMatchLabel;
	/**
	 * mMonth is zero-based, as Calendar and DatePicker supply it; updateDateDisplay adds one for
	 * the text.
	 */
	int mYear;
	int mMonth;
	int mDay;
	
	/**
	 * Spinner position 0 ("Cowboy Action") maps to Time_Plus and any other position to
	 * Time_Plus_Points, the same mapping saveMatch and onCreate apply.
	 */
	Match.matchType matchTypeForIndex(int spinnerIndex)
	{
		return (spinnerIndex==0) ? Match.matchType.Time_Plus : Match.matchType.Time_Plus_Points;
	}
	
	/**
	 * Position 0 is "All Misses + 30 Sec"; any other position means the preset score is used.
	 */
	boolean usesSDQPointsForIndex(int spinnerIndex)
	{
		return(spinnerIndex != 0);
	}
			
	/**
	 * Rebuilds each form value and asks selected.areSameMatch whether they equal the stored match,
	 * returning the negation. Both callers only reach it while editing, so the hash below is
	 * salted with the stored match ID.
	 */
	boolean matchHasChanged()
	{
		Match.matchType mt = matchTypeForIndex(scoreType.getSelectedItemPosition());
		boolean usesSDQ =   usesSDQPointsForIndex(useSDQ.getSelectedItemPosition());;
		// 999.0 is the value used when the points field does not parse, for example when it is
		// empty; saveMatch falls back to the same number, so a blank field compares equal to what
		// a save would store.
		double sdqPoints = 999.0;

		try
		{
			sdqPoints=  Double.parseDouble(setPoints.getText().toString());
		}
		catch (Exception e)
		{			
		}
		
		return (!selected.areSameMatch(
				matchName.getText().toString(),
				MatchMGR.datePickerToDate(mDateDisplay.getText().toString()),
				mt,
				usesSDQ,
				sdqPoints,
				securedMatchToggle.isChecked(),
				MatchMGR.md5(pass.getText().toString()+ selected.matchID),
				pass.getText().toString())
				);
	}
	
	DatePickerDialog.OnDateSetListener mDateSetListener;
	
	/**
	 * Writes month-day-year with a trailing space; mMonth 11 and mDay 3 give "12-3-" then the year
	 * and a space. MatchMGR.datePickerToDate parses this text on save and compare, so the format
	 * must stay in step with it.
	 */
	public void updateDateDisplay() {
		
    	mDateDisplay.setText((mMonth + 1) + "-" + mDay + "-" + mYear + " ");
    }
	
	
	
	 @Override
	public void onResume()
	{
		super.onResume();		
		// Orientation may have changed while paused, so the background is reapplied and the device
		// code labels refreshed.
		onConfigurationChanged(getResources().getConfiguration());   //update the background so it fits in the orientation
		MatchMGR.getDeviceCode(getApplicationContext(), (TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Tablets get an orientation-specific background, and an orientation other than landscape
		// or portrait leaves the background as it was; every other device gets the phone portrait
		// background.
		if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay())==DeviceInfo.device.tablet)
		{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
			} 
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
			}
			
		}
		else
		{
			findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
		}		
		
		MatchMGR.getDeviceCode(getApplicationContext(), (TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
	}
	  		
	@Override
	public void onCreate(Bundle icicle)
	{	
		super.onCreate(icicle);
		setContentView(R.layout.modify_match);
		((MatchMGR)getApplication()).checkIfBootedFromMemory();
		
		//Step One: Parse the intent for data in the proper format
		Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	// A missing key yields -1 as well, so it is treated like a new match.
        	index = extras.getInt("index",-1);
		}
		else
		{
			index = -1;
		}
        
        //Step Two: Make components
        
    	matchName = (EditText)findViewById(R.id.matchName);
    	mDateDisplay = (TextView) findViewById(R.id.matchDate);
    	mDateDisplay.setTextColor(Color.BLACK);
    	TextView Label = (TextView) findViewById(R.id.label);
    	mPickDate = (Button) findViewById(R.id.editDate);
    	

        // Now Set The Listener       
        mPickDate.setOnClickListener(new View.OnClickListener() {
            // Dialog 2 is the date picker built in onCreateDialog; the framework creates a managed
            // dialog on its first showDialog call only, seeded with the date fields at that
            // moment.
            public void onClick(View v) {showDialog(2);}
        });
        
        // get the current date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    	
    	// Stores the chosen date in the shared fields and rewrites the text that saving and
    	// comparing read.
    	mDateSetListener = new DatePickerDialog.OnDateSetListener() 
    	{
    		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
            {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDateDisplay();                
            }
        };
    	
        setPoints = (EditText)findViewById(R.id.sdqPoints);
       
    	
        // The order of these two entries is what matchTypeForIndex and saveMatch rely on.
        scoreType = (Spinner)findViewById(R.id.scoreType);
       	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add("Cowboy Action");
        adapter.add("Wild Bunch");
        scoreType.setAdapter(adapter);
        
        securedMatchToggle = (ToggleButton) findViewById(R.id.secureMatchToggle);
        secureMatchLabel = (TextView) findViewById(R.id.secureMatchLabel);
        final LinearLayout matchPasswordLayout = (LinearLayout)findViewById(R.id.matchPassword);
        final LinearLayout secureToggleLayout = (LinearLayout)findViewById(R.id.secureToggleLayout);
        
        pass = (EditText) findViewById(R.id.pass);
        passConfirm = (EditText) findViewById(R.id.passConfirm);
        // The password variation masks the text; showPasswordToggle drops that flag to reveal both
        // fields.
        pass.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passConfirm.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
       
        if (index == -1)
        {
        	pass.setText("");
        	passConfirm.setText("");
        }
        else
        {
        	// Loads the stored definition from the match's folder into selected, then fetches its
        	// plain password by match ID so both fields start equal and pass the confirm check.
        	MatchMGR.getMatchFromJsonFile(MatchMGR.MatchesFilesDir+"/" + MatchMGR.allMatchIDs.get(index) + "/match_def.json",selected);
        	selected.signalPlain = Match.getPassword(selected.matchID);
        	pass.setText(selected.signalPlain);
        	passConfirm.setText(selected.signalPlain);
        }
        
        ToggleButton showPasswordToggle = (ToggleButton)findViewById(R.id.showPasswordToggle);
           
        showPasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{ 
					pass.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					passConfirm.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
				else
				{
					pass.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passConfirm.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
        if(index==-1)
        	securedMatchToggle.setChecked(false);
        else
        	securedMatchToggle.setChecked(selected.secure);
        
        // The secure toggle and password section are shown only for a new match or one created on
        // this device; otherwise both are hidden and the password cannot be changed here.
        if(MatchMGR.wasMatchCreatedOnThisDevice(selected.matchID) || index == -1)
        {
	        secureToggleLayout.setVisibility(View.VISIBLE);
	        if(securedMatchToggle.isChecked())
	        {
	        	matchPasswordLayout.setVisibility(View.VISIBLE);
	        	pass.setText(selected.signalPlain);
	            passConfirm.setText(selected.signalPlain);
	        }
	        else
	        {
	        	matchPasswordLayout.setVisibility(View.GONE);
	        }
        }
        else
        {
        	secureToggleLayout.setVisibility(View.GONE);
        	matchPasswordLayout.setVisibility(View.GONE);
        }
               
        // Unchecking hides only the password fields; the toggle row keeps its visibility.
        securedMatchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					secureToggleLayout.setVisibility(View.VISIBLE);
					matchPasswordLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					matchPasswordLayout.setVisibility(View.GONE);
				}
			}
		});
        
        
        
        useSDQ = (Spinner)findViewById(R.id.sdqType);
        ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.add("All Misses + 30 Sec");
        adapter2.add("Pre-Set Score");
        useSDQ.setAdapter(adapter2);
        
        // The preset-points row is visible only at position 1, so the row follows both user picks
        // and the selection set while loading an edit.
        useSDQ.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){
        	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
        	{
        		if(position == 1)
        		{
        			findViewById(R.id.sdqPointsRow).setVisibility(View.VISIBLE);
        		}
        		else
        			findViewById(R.id.sdqPointsRow).setVisibility(View.GONE);
        	}
		 
        	public void onNothingSelected(AdapterView<?> parentView) {
        	}
        		 
        });
       
    	Button Save = (Button) findViewById(R.id.save);
    	// With securing on, the two passwords must match and be at least 4 characters (length
    	// greater than 3), otherwise dialog 3 is shown and nothing is saved. An unchanged edit
    	// finishes without writing; a new match is always saved.
    	Save.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){	
					if (securedMatchToggle.isChecked())
					{
						if (pass.getText().toString().equals(passConfirm.getText().toString()) && pass.length() > 3)
						{
							if (index != -1 && !matchHasChanged())
							{
								finish();
							}
							else
							{
								saveMatch();
							}
						}
						else
						{
							Log.d("Aces","passwords differ or are shorter than 4 characters");
							showDialog(3);
						}
					}
					else
					{
						if (index != -1 && !matchHasChanged())
						{
							finish();
						}
						else
						{
							saveMatch();
						}
					}
					
				}
			}
		);
    	

    	
    	Button Cancel = (Button) findViewById(R.id.cancel);
    	Cancel.setText("Cancel");
    	Cancel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){	
					finish();
				}
			}
		);
    	
    	//Update Fields
            	
    	updateDateDisplay();
    	if (index != -1)
    	{
    		Label.setText("Edit Match");
    		// When the edited match is the one currently open, its in-memory stages replace those
    		// read from file, so saveMatch carries them into the edit.
    		if (((MatchMGR)getApplication()).currMatchIndex == index)
    		{
    			selected.matchStages = MatchMGR.currentMatch.matchStages;
    		}
    		
    		matchName.setText(selected.matchName);
    		// A stored match without a date gets the current time and dialog 99 tells the user.
    		if(selected.matchDate==null)
    		{
    			selected.matchDate = MatchMGR.getCurrentTimeGMT();
    			showDialog(99);
    		}
    		// java.util.Date counts years from 1900 and months from zero, which matches the
    		// zero-based mMonth.
    		mYear = selected.matchDate.getYear() + 1900;
    		mMonth = selected.matchDate.getMonth();
    		mDay = selected.matchDate.getDate();
	        updateDateDisplay();
	        if (selected.useSDQPoints) 
	        	useSDQ.setSelection(1);
	        else 
	        	useSDQ.setSelection(0);
	        if (selected.matchtype == Match.matchType.Time_Plus) 
	        	scoreType.setSelection(0);
	        else 
	        	scoreType.setSelection(1);
	        setPoints.setText(Double.toString(selected.sdqPoints));  		
    	}
    	else
    	{
    		// A new ID is generated on each creation of this screen, before anything is saved.
    		UUID = MatchMGR.generateUUID();
    	}    	
    	
    	TextView modeHeader = (TextView)findViewById(R.id.matchMode);
    	TextView modeText = (TextView)findViewById(R.id.matchText);
    	
    	deviceCode = (TextView)findViewById(R.id.deviceSyncCode);
    	deviceCode.setText("Device Code: N/A");
    	deviceSSID = (TextView)findViewById(R.id.deviceSSID);
    	
    	
    	AD = (LinearLayout)findViewById(R.id.Ad);
    	// The match is in creation mode when it is new or its folder holds the "matchcreationmode"
    	// marker file; only the explanatory text changes here.
    	if (index == -1 || new File(MatchMGR.MatchesFilesDir+"/" + MatchMGR.allMatchIDs.get(index) + "/matchcreationmode").exists())
    	{
    		
    		modeHeader.setText("Match Mode: Match Creation Mode");
    		modeText.setText("This mode is for setting up a match. It allows you to permanently delete targets and shooters. A match switches to \"Scoring Mode\" as soon as any scores are entered or upon first sync.");
    	}
    	else
    	{
    		modeHeader.setText("Match Mode: Match Scoring Mode");
    		modeText.setText("This mode is for scoring a match. When you delete a target or shooter, they're not permanently deleted, but they don't affect scores.");
    	}   
    	
    	LinearLayout matchPassword = (LinearLayout)findViewById(R.id.matchPassword);
	    if (index != -1 && !MatchMGR.wasMatchCreatedOnThisDevice(MatchMGR.allMatchIDs.get(index)))
	    {
	    	matchPassword.setVisibility(View.GONE);
	    }

    	// Applies the device and orientation background once the layout is in place.
    	onConfigurationChanged(getResources().getConfiguration());

	}
	
	/**
	 * An empty name shows dialog 1 and writes nothing; otherwise a fresh Match is built from the
	 * form rather than editing selected in place.
	 */
	void saveMatch()
	{
		if(matchName.getText().toString().equals(""))
		{
			showDialog(1);
		}
		else
		{
			Match toAdd = new Match();
			
			toAdd.matchModified = MatchMGR.getCurrentTimeGMT();
			toAdd.matchName = 	matchName.getText().toString();
			toAdd.matchDate = MatchMGR.datePickerToDate(mDateDisplay.getText().toString());
			
			toAdd.secure = securedMatchToggle.isChecked();
			
			if (scoreType.getSelectedItemPosition() == 0)
				toAdd.matchtype = Match.matchType.Time_Plus; //Time_Plus
			else
				toAdd.matchtype = Match.matchType.Time_Plus_Points; 
			try
			{
				toAdd.sdqPoints = Double.parseDouble(setPoints.getText().toString());
			}
			catch (Exception e)
			{
				toAdd.sdqPoints = 999.0;
			}
			toAdd.useSDQPoints = (useSDQ.getSelectedItemPosition()==1);
			toAdd.secure = securedMatchToggle.isChecked();
			// The stored hash is the MD5 of the plain password followed by the match ID, which is
			// the new UUID or the existing ID; matchHasChanged computes it the same way.
			toAdd.signalHash = MatchMGR.md5(pass.getText().toString() + (index == -1 ? UUID : selected.matchID));
			toAdd.signalPlain = pass.getText().toString();
			

	    	if(index==-1)
	    	{
	    		// A new match gets its creation time, the generated ID, categories seeded to fit
	    		// its scoring type, creation mode, and a marker file that records it as created on
	    		// this device.
	    		toAdd.matchCreation = MatchMGR.getCurrentTimeGMT();	    		
	    		toAdd.matchID = UUID;
				
				toAdd.categories = new ArrayList<>();
				if (toAdd.matchtype == Match.matchType.Time_Plus)
					MatchMGR.initTimePlusCategoryHistory(toAdd.categories); 
				else
					MatchMGR.initTimePlusPointsCategoryHistory(toAdd.categories);
				
				Match.setMatchCreationMode(true, toAdd.matchID);
	            
	            try
	            {
	                // createNewFile returns false when the file already exists; that case and an
	                // exception only raise a toast, and the save continues.
	                if(!new File(MatchMGR.MatchesFilesDir+toAdd.matchID+"/"+MatchMGR.createdOnThisDeviceFile).createNewFile())
	                {
	                	Toast.makeText(getApplicationContext(), "Couldn't set as created on this device.", Toast.LENGTH_SHORT).show();
	                }
	            } catch (Exception e) 
	            {
	            	Toast.makeText(getApplicationContext(), "Couldn't set as created on this device.", Toast.LENGTH_SHORT).show();
	            }
	            

	    		try
	    		{
	    			((MatchMGR)getApplication()).addMatch(toAdd,true);
	    		} 
	    		catch (Exception e) 
	    		{
	    				Toast.makeText(this, "Something VERY bad just happened", Toast.LENGTH_LONG).show();
	    		}
	    		
	    	}
	    	else
	    	{
	    		// An edit keeps the stored creation time, ID, stages, shooters and categories, so
	    		// only the form fields change; the match preferences are written before editMatch
	    		// is called.
	    		toAdd.matchCreation = selected.matchCreation;
	    		toAdd.matchID = selected.matchID;
	    		toAdd.matchStages = selected.matchStages;
	    		
	    		toAdd.secure = securedMatchToggle.isChecked();
	    		toAdd.signalPlain = pass.getText().toString();
	    		toAdd.signalHash = MatchMGR.md5(pass.getText().toString() + toAdd.matchID);
	    		toAdd.writeMatchPrefAtomic();
	    		toAdd.setShooters(selected.allShooters());
	    		
	    		toAdd.categories = selected.categories;
	    		try
	    		{
	    			((MatchMGR)getApplication()).editMatch(index,toAdd);
	    		} 
	    		catch (Exception e) 
	    		{
	    				Toast.makeText(this, "Something VERY bad just happened", Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	
	    	// Reached on both paths, including after a failed add or edit, so the screen closes in
	    	// every case once the name is non-empty.
	    	finish();
		}
	}
	
	/**
	 * Ids: 0 unsaved changes, 1 empty name, 2 date picker, 3 bad password, 99 date reset; any
	 * other id yields null.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog=null;
		AlertDialog.Builder builder;
    	
		switch(id){
                
		case 0:
			
			builder = new AlertDialog.Builder(this);
			builder.setMessage("There are unsaved changes. Are you sure you'd like to leave?")
		       .setCancelable(false)
		       .setPositiveButton("Save and Exit", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Performs a click on Save so the same password and name checks run; if
		        	   // they fail, an error dialog appears instead of leaving.
		        	   findViewById(R.id.save).performClick();
		           }
		       }).setNeutralButton("Exit",new DialogInterface.OnClickListener(){
		    	   public void onClick(DialogInterface dialog, int id) {
		    		   finish();
		    	   }
		       }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
			dialog= builder.create();
		    
			break;
	
		case 1:
			builder = new AlertDialog.Builder(this);
	        builder.setMessage("Match name cannot be empty.")
	    	   .setCancelable(true)
	    	   .setTitle("Invalid Match");
	        
	        builder.setNeutralButton("Close", null);
	        
	        dialog= builder.create();
	    
	        break;
		case 3:
			builder = new AlertDialog.Builder(this);
	        builder.setMessage("The passwords must match and be at least 4 characters long.")
	    	   .setCancelable(true)
	    	   .setTitle("Invalid Password");
	        
	        builder.setNeutralButton("Close", null);
	        
	        dialog= builder.create();
	    
	        break;
		case 2:
			dialog = new DatePickerDialog(this,
                    mDateSetListener,
                    mYear, mMonth, mDay);			
			break;	
		case 99:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("The match date is being set to the current date.")
		       .setCancelable(true)
		       .setTitle("Invalid Match Date");
		       builder.setNeutralButton("Close", null);
		    
			dialog= builder.create();
		    
			break;
	
		default:
			break;

		}
		return dialog;
	}
	
	
	/**
	 * Back always prompts for a new match and prompts for an edit only when matchHasChanged;
	 * returning true while the prompt is shown consumes the key so the screen stays open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean val = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK)
        {	     
        	if (index == -1) 
        	{
        		showDialog(0);
        	}
        	else if (matchHasChanged())
        		showDialog(0);
        	else 
        		val =super.onKeyDown(keyCode, event);
        }
        else
        {
        	val = super.onKeyDown(keyCode, event);
        }
    	return val;
    }
	
};
