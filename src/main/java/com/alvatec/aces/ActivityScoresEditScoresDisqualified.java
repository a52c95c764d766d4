/*
 * Lets the user undo a shooter's match disqualification from the stage scoring flow. onCreate
 * reads the stage index, posse index and shooter ID from the launching intent, resolves the stage
 * and the shooter from MatchMGR.currentMatch, and wires the mdq button to show the DQ_SHOOTER
 * dialog. Confirming clears the flag, rewrites the match files and opens ActivityScoresEditScores
 * for the same stage, posse and shooter. When that screen returns, this one finishes. onResume and
 * onConfigurationChanged pick the background for the device type and orientation.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityScoresEditScoresDisqualified extends Activity
{	
    int indexStage;
    int indexSquad;
    Shooter shooter;

	@Override
	public void onResume() 
	{
		super.onResume();
		// Reapplies the orientation background on every resume, so it is set on first display and
		// after returning, not only when a configuration change is delivered.
		onConfigurationChanged(getResources().getConfiguration());   
		MatchMGR.getDeviceCode(this.getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));		
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        
        if (DeviceInfo.getDeviceType(this.getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet)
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
    	MatchMGR.getDeviceCode(this.getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));		        
    }
      
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dq_edit_scores);
        
    	// Bundle.getInt yields 0 for an absent key, so a missing index selects the first stage or
    	// posse without any error.
    	indexStage = getIntent().getExtras().getInt("indexStage");
    	indexSquad = getIntent().getExtras().getInt("indexSquad");

    	String shooterID = getIntent().getExtras().getString("shooterID");
    	
        Stage currentStage = MatchMGR.currentMatch.matchStages.get(indexStage);
        // shooter must resolve here, because the title, the dialog text and the Yes handler all
        // dereference it.
        shooter = MatchMGR.shooterForId(MatchMGR.currentMatch, shooterID);
        
        TextView stage = (TextView)findViewById(R.id.stage);
        stage.setText(currentStage.stageName + " - " + shooter.getFullName());
        
        findViewById(R.id.mdq).setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				showDialog(DQ_SHOOTER);
				
			}
		});
    }

    final static int DQ_SHOOTER = 26;

    @Override
    protected Dialog onCreateDialog(int id) 
    {    	
        // The id is not checked, so any id passed to showDialog gets this same confirmation.
        // Android keeps the managed dialog per id after the first creation, so the alias in the
        // message is the one current when it was first built.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();

        dialog.setTitle("Undo Shooter Match DQ");
        dialog.setMessage("Are you sure you want to remove your match DQ of \"" + shooter.alias + "\"?");        
        // Not cancelable, so the back key does not dismiss it and only Yes or No closes it.
        dialog.setCancelable(false);
        dialog.setButton("Yes", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
            	// dqModified records when the flag changed. Both match files are then rewritten,
            	// so the cleared DQ is stored before the scoring screen opens.
            	shooter.dq = false;
            	shooter.dqModified = MatchMGR.getCurrentTimeGMT();
                MatchMGR.currentMatch.writeMatchDefAtomic();
                MatchMGR.currentMatch.writeMatchScoresAtomic();
                Intent intent = new Intent(ActivityScoresEditScoresDisqualified.this, ActivityScoresEditScores.class);
                intent.putExtra("indexSquad", indexSquad);
                intent.putExtra("indexStage", indexStage);
                // Passes the UUID computed from the shooter object rather than the incoming
                // shooterID string.
                intent.putExtra("shooterID", shooter.calculateShooterUUID());
            	startActivityForResult(intent,0);
            }
        });
        dialog.setButton2("No", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {            	
                dialog.cancel();
            }
        });
    	return dialog;
    }
    
    protected void onActivityResult (int requestCode,int resultCode,Intent data) 
    { 
    	// Any return from the scoring screen closes this one, whatever the result code, so going
    	// back skips the DQ view the shooter no longer belongs to.
    	this.finish();
    }
}
