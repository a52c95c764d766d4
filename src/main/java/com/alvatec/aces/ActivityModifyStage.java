/*
 * Edits one stage of the current match, or creates a new one when the launching intent carries no
 * "index" extra (index stays -1). Stage fields load into the form and the stage's bonus targets
 * are copied into the static workingBonusTargets list, so edits stay off the stored stage until
 * saveStage copies them back. stageHasChanged compares the form against the stored stage and
 * decides whether Save and Back write, warn or simply close. Dialog id 0 is the unsaved-changes
 * prompt; any other id shows an error built from the allTitles and allMessages entries at that id.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityModifyStage extends Activity{
	/**
	 * Static working copy of the stage's bonus targets; onCreate replaces it with a fresh list on
	 * each launch, and it is copied into the stage only on save.
	 */
	static ArrayList<BonusTarget> workingBonusTargets = new ArrayList<BonusTarget>();
	EditText stageName,targetCount,stagePoints;
	TextView minRounds;
	/**
	 * Position of the stage being edited in currentMatch.matchStages, or -1 for a new stage.
	 */
	int index = -1;
	Button modifyBonusTargets;
	
	/**
	 * Indexed by dialog id; slot 0 is never read because id 0 builds its own prompt.
	 */
	String[] allTitles = {
		    "zero",
	        "Invalid Stage",
	        "Invalid Stage"
	};
	String[] allMessages = {
			"zero",
			"A stage name must be specified.",
	};
	
	/**
	 * Only valid when index is not -1; callers guarantee this by testing index first. Unparsable
	 * number fields count as 0 here.
	 */
	boolean stageHasChanged(){
		int numTargs = 0;
		try{numTargs = Integer.parseInt(targetCount.getText().toString());}catch(Exception e){}
		int stagepts = 0;
		try{stagepts = Integer.parseInt(stagePoints.getText().toString());}catch(Exception e){}
		return !MatchMGR.currentMatch.matchStages.get(index).isSameAs(stageName.getText().toString(),numTargs,workingBonusTargets,stagepts);
	}
	/**
	 * The minimum is the target count plus one per bonus target, e.g. 24 targets and 2 bonus
	 * targets show "Minimum Rounds: 26"; a blank or unparsable count counts as 0.
	 */
	void setMinRounds(){
		int min =0;
		try{min = Integer.parseInt(targetCount.getText().toString());}catch(Exception e){}
		min += workingBonusTargets.size();
		minRounds.setText("Minimum Rounds: "+min);
	}

	
	@Override
	public void onResume(){
		super.onResume();
        // Reuses the configuration handler so the background matches the orientation each time the
        // screen returns.
        onConfigurationChanged(getResources().getConfiguration());
        MatchMGR.getDeviceCode(getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay())==DeviceInfo.device.tablet){
	        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        	findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
	        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	        	findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
        }else{
        	findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
        }
        MatchMGR.getDeviceCode(getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));
        
    }
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.modify_stage);
	    Bundle extras = getIntent().getExtras();
	    ((MatchMGR)getApplication()).checkIfBootedFromMemory();
	    if (extras != null){
            index = extras.getInt("index", -1);
	    }else{
	    	index = -1;
	    }
	    // The points field is shown only for Time_Plus_Points matches.
	    if(MatchMGR.currentMatch.matchtype==Match.matchType.Time_Plus_Points)
	    	findViewById(R.id.tppoints).setVisibility(View.VISIBLE);
	    stageName = (EditText)findViewById(R.id.edit_stage_name);
	    // Default name numbers the new stage after the existing ones, e.g. 3 stages gives "Stage
	    // 4"; editing overwrites it below.
	    stageName.setText("Stage "+(MatchMGR.currentMatch.matchStages.size()+1));
	    minRounds = (TextView)findViewById(R.id.minRounds);
	    modifyBonusTargets = (Button)findViewById(R.id.edit_stage_bonusTarg);
	    modifyBonusTargets.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Request code 1; onActivityResult only refreshes the minimum rounds, whatever the
				// outcome.
				startActivityForResult(new Intent(ActivityModifyStage.this,ActivityModifyBonusTarget.class),1);    
			}
	    });
	    
	    stagePoints = (EditText)findViewById(R.id.edit_stage_tppoints);
        // Each edit is checked only when the text changes and the previous text was not empty. If
        // StringUtils.isInteger returns the previous text, that text is put back, undoing the
        // edit; any other result keeps the edit and moves the cursor to the end.
        stagePoints.addTextChangedListener(new TextWatcher(){
        	String original = "";
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
				original = arg0.toString();
				}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
				if (!arg0.toString().equals(original)&&!original.equals("")){
					String text = StringUtils.isInteger(original,stagePoints.getText().toString());
					if (original.equals(text)){
						stagePoints.setText(text);
					}else{
						stagePoints.setSelection(stagePoints.getText().length());
					}	
				}
			}
        });
        
	    targetCount = (EditText)findViewById(R.id.edit_stage_targCount);
	    // Refreshes the minimum rounds whenever the count field gains or loses focus.
	    targetCount.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				setMinRounds();
			}
	    });
	    // Same edit check as the points field, applied to the target count.
	    targetCount.addTextChangedListener(new TextWatcher(){
        	String original = "";
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
				original = arg0.toString();
				}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
				if (!arg0.toString().equals(original)&&!original.equals("")){
					String text = StringUtils.isInteger(original,targetCount.getText().toString());
					if (original.equals(text)){
						targetCount.setText(text);
					}else{
						targetCount.setSelection(targetCount.getText().length());
					}	
				}
			}
        });
	    
	    // Fresh list per launch, so bonus targets from an earlier visit to this screen do not
	    // carry over.
	    workingBonusTargets = new ArrayList<BonusTarget>();
	    
	    if (index != -1){
		    Stage toModify = MatchMGR.currentMatch.matchStages.get(index);
		    ((TextView)findViewById(R.id.addStageText)).setText("Edit Stage");
		    stageName.setText(toModify.stageName);
		    stagePoints.setText(Integer.toString(toModify.maxStagePoints));
		    targetCount.setText(Integer.toString(toModify.numTargets));
		    // Each target is copied through the BonusTarget constructor so edits on this screen
		    // leave the stored stage untouched.
		    for (int i =0;i<MatchMGR.currentMatch.matchStages.get(index).bonusTargets.size();i++)
		    	workingBonusTargets.add(new BonusTarget(MatchMGR.currentMatch.matchStages.get(index).bonusTargets.get(i)));
	    }else{
	    	// New stages start with 24 targets.
	    	targetCount.setText("24");
	    }
	    Button save = (Button)findViewById(R.id.Save_shooter);
	    save.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// A new stage is always saved; an existing stage is only rewritten when something
				// differs, otherwise the screen just closes.
				if (index==-1 || stageHasChanged())
					saveStage();
				else
					finish();
		    }
		 });
	    setMinRounds();
	}
	
	void saveStage(){
		// An empty name shows dialog 1 and keeps the screen open.
		if (!stageName.getText().toString().equals("")){
			Stage toAdd;
			if (index==-1){
				toAdd = new Stage();
				toAdd.stageUUID = MatchMGR.generateUUID();
			}
			else
				toAdd = MatchMGR.currentMatch.matchStages.get(index);
			toAdd.stageName = stageName.getText().toString();
			toAdd.stageModified = MatchMGR.getCurrentTimeGMT();
			int numTargs = 0;
			try{numTargs = Integer.parseInt(targetCount.getText().toString());}catch(Exception e){}
			toAdd.numTargets = numTargs;
			// A blank or unparsable points field saves as 100 here, while stageHasChanged reads it
			// as 0.
			int stagepts = 100;
			try{stagepts = Integer.parseInt(stagePoints.getText().toString());}catch(Exception e){}
			toAdd.maxStagePoints = stagepts;
			// Clearing before copying replaces the stage's bonus targets rather than appending to
			// them.
			toAdd.bonusTargets.clear();
			for (int i =0;i<workingBonusTargets.size();i++)
				toAdd.bonusTargets.add(new BonusTarget(workingBonusTargets.get(i)));
			if (index==-1)
				((MatchMGR)getApplication()).addStagetoCurrentMatch(toAdd);
			else{
				((MatchMGR)getApplication()).editStage(index, toAdd);
				// After an edit the application is reinitialised; a failure is only logged and the
				// screen still closes.
				try {
					((MatchMGR)getApplication()).init(getApplicationContext());
				} catch (Exception e) {
					Log.d("Aces", "Exception on edit stage.");
				}
			}
			finish();
		}
		else
			showDialog(1);
	}
	
	
	
	protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog alert;
        // Id 0 offers three choices: save via saveStage (which can still stop on an empty name),
        // leave without saving, or stay.
        if (id==0){
        builder = new AlertDialog.Builder(this);
        
        builder.setMessage("There are unsaved changes. Are you sure you'd like to leave?")
        	   .setCancelable(false)
               .setPositiveButton("Save and Exit", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   saveStage();
                   }
               })
               .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   	finish();
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
               alert = builder.create();
        }
        else{
        	 builder = new AlertDialog.Builder(this);
        	 // Other ids read the message and title at that id, so any id used here needs entries
        	 // in both arrays.
        	 builder.setMessage(allMessages[id])
				.setCancelable(false)
				.setTitle(allTitles[id])
				.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
       			}
				});
            alert = builder.create();
        }
        return alert;
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled=true;
    
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back on a new stage always asks before leaving; on an existing stage it asks only if
        	// the form differs from the stored stage.
        	if (index==-1)
				showDialog(0);
			else if (stageHasChanged())
				showDialog(0);
			else
				handled = super.onKeyDown(keyCode, event);
        }
        else
			handled = super.onKeyDown(keyCode, event);
			
			
        return handled;
    }
	
	 /**
	  * The bonus target count may have changed on the other screen, so the minimum is recomputed.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        setMinRounds();
	 }
}
