/*
 * Shows the shooters of one squad for one stage, with each shooter's name, posse on wide screens
 * and a score status for that stage, and opens the score-entry screen for a shooter when the row
 * is tapped. onCreate takes the squad and stage indices from the launching intent, or from the
 * values onPause saved. It builds shootersInSquad from the squad's ID list and sorts it with
 * Match.sortShooters, using the sort factor and direction held in static MatchMGR fields. The list
 * adapter reads shootersInSquad directly. Every change, whether a direction toggle, a pick in the
 * sort dialog, a re-randomize or a return from a child screen, re-sorts or rebuilds that list and
 * then calls notifyDataSetChanged. Sort choice and direction are stored both in the static fields
 * and in shared preferences.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityScoresShootersList extends Activity {
	/**
	 * Sort factor applied to shootersInSquad. It is set in onCreate from the stored letter code
	 * and replaced by the sort dialog, and every re-sort passes it to Match.sortShooters.
	 */
	Match.sortingFactor currSF;
	/**
	 * Labels for the sort dialog rows. Position 0, 1 and 2 maps to alias, time and randomize, and
	 * to the stored codes "A", "T" and "R" in onCreateDialog.
	 */
	String[] types = new String[] { "Alphabetic", "Stage Time", "Random"};
	LinearLayout SortBy;
	ListView allShooters;
	MatchMGR.squad currentSquad;
	/**
	 * Backing data for the list adapter, sorted in place. Adapter positions 0 to size-1 are these
	 * shooters in this order.
	 */
	ArrayList<Shooter> shootersInSquad;
	/**
	 * Both indices are saved in onPause and restored in onCreate when the intent carries no
	 * extras.
	 */
	int indexStage;
	int indexSquad;

	/**
	 * Updates the static field first so later sorts in this process see the new code, then saves
	 * it to preferences so it survives a restart. commit writes synchronously.
	 */
	void setDefaultSort(String toSet) {
		MatchMGR.scoresShooterListSort = toSet;
		SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(MatchMGR.scoresShooterListSortPref, toSet);
	    editor.commit();
	}
	

	
	/**
	 * 1 is used for ascending and -1 for descending by the toggle button. The value is passed
	 * unchanged to Match.sortShooters.
	 */
	void setAscending(int toSet) {
		MatchMGR.scoresShooterListAscending = toSet;
		SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(MatchMGR.scoresShooterListAscendingPref, toSet);
	    editor.commit();
	}
	
	
	
    @Override
	public void onResume() {
    	super.onResume();
    	// Applies the orientation background on every resume, not only when the system delivers a
    	// configuration change to this activity.
    	onConfigurationChanged(getResources().getConfiguration());
    	MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), 
    			(TextView)findViewById(R.id.deviceSSID));

	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets get a background that follows the orientation. On a tablet, an orientation that
        // is neither landscape nor portrait leaves the background as it was. Every other device
        // type always gets the portrait background.
        if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay())== DeviceInfo.device.tablet) {
	        // Checks the orientation of the screen
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	     		findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
	        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	     		findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
	        }
        } else {
        	findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
        }
    	// Refreshes the sync code and network name views after the background is set.
    	MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), 
    			(TextView)findViewById(R.id.deviceSSID));

    }
    /**
     * Saves the current indices under keys prefixed with the class name, which are the keys
     * onCreate reads when it is started without extras.
     */
    public void onPause() {
    	super.onPause();
    	Log.d("Practiscore", "saving preferences");
    	SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    String prepend = "ActivityScoresShootersList-";
	    editor.putInt(prepend +"indexSquad", indexSquad);
	    editor.putInt(prepend+"indexStage", indexStage);
		editor.commit();
	
    }
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scores_shooter_list);
        // When the intent has no extras bundle, getExtras returns null and getInt throws, so
        // control falls to the saved preferences. A bundle that lacks these keys does not throw;
        // getInt returns 0.
        try {
        	indexSquad = getIntent().getExtras().getInt("indexSquad");
        	indexStage = getIntent().getExtras().getInt("indexStage");
        } catch (Exception e) {
        	// If nothing was saved before, both indices default to 0.
        	SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
        	String prepend = "ActivityScoresShootersList-";
		    indexSquad = settings.getInt(prepend+"indexSquad", 0);
		    indexStage = settings.getInt(prepend+"indexStage", 0);
        }
        ((MatchMGR) getApplication()).checkIfBootedFromMemory();
		SortBy = (LinearLayout)findViewById(R.id.sortBy);
		SortBy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Integer.MAX_VALUE is the only id onCreateDialog builds. A managed dialog is
				// created once and then reused, so the radio state set up inside it persists
				// between showings.
				showDialog(Integer.MAX_VALUE);
			}
		 });	   
		
		final Button ascending = (Button)findViewById(R.id.ascending);
		// Only the value 1 shows "Ascending"; any other stored value shows "Descending".
		if (MatchMGR.scoresShooterListAscending==1) {
			ascending.setText("Ascending");
		} else {
			ascending.setText("Descending");
		}
		ascending.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int newAscending;
				// The new direction is derived from the button's current text, not from the static
				// field. setAscending stores it before the re-sort, so the sort reads the value
				// just chosen.
				if (ascending.getText().equals("Ascending")) {
					ascending.setText("Descending");
					newAscending = -1;
				} else {
					ascending.setText("Ascending");
					newAscending = 1;
				}
				setAscending(newAscending);
				Match.sortShooters(currSF, shootersInSquad, MatchMGR.scoresShooterListAscending, indexStage);
				((BaseAdapter) (allShooters.getAdapter())).notifyDataSetChanged();				
			}
		 });	  
		// Maps the stored letter code to a sort factor. For example "T" selects time.
		if (MatchMGR.scoresShooterListSort.equals("R")) {
			currSF = Match.sortingFactor.randomize;
		} else if (MatchMGR.scoresShooterListSort.equals("T")) {
			currSF = Match.sortingFactor.time;
		} else if (MatchMGR.scoresShooterListSort.equals("A")) {
			currSF = Match.sortingFactor.alias;
		}
		
        // The list is rebuilt by resolving each shooter ID of the squad in order through
        // MatchMGR.shooterForId.
        currentSquad = ((MatchMGR) getApplication()).getSquadForIndex(indexSquad);
        shootersInSquad = new ArrayList<Shooter>();
    	for (int i=0; i < currentSquad.shootersIDInSquad.size(); i++) {
    		shootersInSquad.add(MatchMGR.shooterForId(MatchMGR.currentMatch, currentSquad.shootersIDInSquad.get(i)));
    	}
        
		
		
        // The list is sorted before the adapter is attached, so the first drawing is already in
        // the chosen order.
        Match.sortShooters(currSF,shootersInSquad, MatchMGR.scoresShooterListAscending, indexStage);
        LinearLayout entireLayout = (LinearLayout)findViewById(R.id.entireLinearLayout);
        TextView moreinfo = (TextView)findViewById(R.id.textmoreinfo);
        // The more-info text view is removed from the layout entirely, not just hidden.
        entireLayout.removeView(moreinfo);
        TextView title = (TextView)findViewById(R.id.textTitle);
        // indexStage must be a valid index into matchStages, since the stage name is read here and
        // the same index is used for score lookups.
        title.setText("Shooters  - "+MatchMGR.currentMatch.matchStages.get(indexStage).stageName);
        allShooters = (ListView)findViewById(R.id.list);
        allShooters.setCacheColorHint(Color.TRANSPARENT);
        // The display is captured as final so getView can query device type and orientation for
        // every row.
        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        allShooters.setAdapter(new BaseAdapter() {
	      	// A new view is built on every call and convertView is ignored. Positions past the
	      	// shooters are action rows. With 5 shooters, positions 0 to 4 are shooters, 5 is "Move
	      	// Shooter to this Posse" and 6 is "Add a Walk-On".
	      	public View getView(final int position, View convertView, ViewGroup parent) {
	      		View theView;
	      		if (position==shootersInSquad.size()) {
	      			TextView newview = new TextView(ActivityScoresShootersList.this);
	      			newview.setGravity(Gravity.CENTER);
	      			newview.setBackgroundColor(Color.argb(255, 222, 222, 222));
	      			theView = newview;
	      			newview.setPadding(0, 15, 0, 15);
	      			newview.setText("Move Shooter to this Posse");
	      			newview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
	      			newview.setTextColor(MatchMGR.listTextColor);
	      			newview.setOnClickListener(new OnClickListener() {
		      			 @Override
		      			 public void onClick(View v) {
		      				Intent intent = new Intent(ActivityScoresShootersList.this, ActivityMoveShooterToSquad.class);
		      				intent.putExtra("squad", currentSquad.squadNumber);
		      				// Request code 0. onActivityResult ignores the code and rebuilds the
		      				// list whatever the result.
		      				startActivityForResult(intent, 0);
		      			 }
		      		 });
	      		} else if (position==shootersInSquad.size()+1) {
	      			TextView newview = new TextView(ActivityScoresShootersList.this);
	      			theView = newview;
	      			newview.setText("Add a Walk-On");
	      			newview.setBackgroundColor(Color.argb(255, 222, 222, 222));
	      			newview.setPadding(0, 15, 0, 15);
	      			newview.setGravity(Gravity.CENTER_HORIZONTAL);
	      			newview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
	      			newview.setTextColor(MatchMGR.listTextColor);
	                newview.setOnClickListener(new OnClickListener() {
		      			 @Override
		      			 public void onClick(View v) {
		      				Intent intent = new Intent(ActivityScoresShootersList.this, ActivityModifyShooter.class);
		      				// index -1 together with walkon true asks the modify screen for a new
		      				// shooter in this squad, not an edit of an existing one.
		      				intent.putExtra("index", -1);
		      				intent.putExtra("squad", currentSquad.squadNumber);
		      				intent.putExtra("walkon", true);
		      				startActivityForResult(intent, 88);
		      			 }
                	});
	      			
	      		} else {
					// A shooter row is a vertical layout: a name row with a right arrow, then a
					// score row holding a one-row table.
					LinearLayout overView = new LinearLayout(ActivityScoresShootersList.this);
					theView = overView;
					overView.setOrientation(LinearLayout.VERTICAL);
					RelativeLayout nameRow = new RelativeLayout(ActivityScoresShootersList.this);
					nameRow.setPadding(0, 15, 0, 15);
					nameRow.setClickable(true);
					TextView name = new TextView(ActivityScoresShootersList.this);
					RelativeLayout left = new RelativeLayout(ActivityScoresShootersList.this);
					RelativeLayout right = new RelativeLayout(ActivityScoresShootersList.this);
					name.setText(shootersInSquad.get(position).getFullName());
					name.setTextColor(MatchMGR.listTextColor);
					name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					ImageView rightArrow = new ImageView(ActivityScoresShootersList.this);
					rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_east));
					left.addView(name);
					right.addView(rightArrow);			
					RelativeLayout.LayoutParams normal = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					right.setGravity(Gravity.RIGHT);
					right.setLayoutParams(params);
					right.setPadding(0, 0, 15, 0);
					left.setGravity(Gravity.LEFT);
					left.setPadding(15, 0, 0, 0);
					nameRow.addView(left);
					nameRow.addView(right);
					LinearLayout scoreRow = new LinearLayout(ActivityScoresShootersList.this);
					scoreRow.setOrientation(LinearLayout.VERTICAL);
					scoreRow.setPadding(15, 0, 15, 5);
					TextView leftCell = new TextView(ActivityScoresShootersList.this);
					leftCell.setGravity(Gravity.LEFT);
					TextView scoreView = new TextView(ActivityScoresShootersList.this);
					scoreView.setGravity(Gravity.RIGHT);
					TextView spacer = new TextView(ActivityScoresShootersList.this);
					spacer.setGravity(Gravity.CENTER);
					spacer.setText(" ");
					
					TableLayout table = new TableLayout(ActivityScoresShootersList.this);
					// Column 1, the spacer, stretches, which pushes the score text to the right
					// edge of the row.
					table.setColumnStretchable(1, true);
					TableRow tableRow = new TableRow(ActivityScoresShootersList.this);
					table.addView(tableRow);
					
					// Posse text appears only on the Nook Simple Touch, on tablets, or on big
					// phones in landscape. Otherwise the spacer keeps its single space.
					if (DeviceInfo.isNookSimpleTouch() || 
							DeviceInfo.getDeviceType(defaultDisplay) == DeviceInfo.device.tablet
							|| (DeviceInfo.getDeviceType(defaultDisplay) == DeviceInfo.device.bigphone &&  DeviceInfo.getScreenOrientation(defaultDisplay) == Configuration.ORIENTATION_LANDSCAPE)) {
						spacer.setText("Posse: "+shootersInSquad.get(position).posse);
					}
					leftCell.setTextColor(MatchMGR.listTextColor);
					scoreView.setTextColor(MatchMGR.listTextColor);
					spacer.setTextColor(MatchMGR.listTextColor);
					tableRow.addView(leftCell);
					tableRow.addView(spacer);	
					String scoreText = "";
					// The stage score is looked up by the shooter's UUID and the stage index. A
					// null result means no score is recorded.
					StageScore scoreforshooter = MatchMGR.getStageScoreForShooter(shootersInSquad.get(position).calculateShooterUUID(), indexStage);
					// The checks run in this order: no score gives "Incomplete". Match-level or
					// stage-level DQ gives "DQ" with the deleted color on the row. Ready status
					// gives "DNF" or the total. Any other status gives "Incomplete".
					if (scoreforshooter == null) {
						scoreText = "Incomplete";
					} else if (shootersInSquad.get(position).dq || scoreforshooter.stagedq) {
						scoreText = "DQ";
						overView.setBackgroundColor(MatchMGR.deletedColor);
					} else if (scoreforshooter.status == StageScore.StageScoreStatus.StageStat_Ready) {
						// The calculated fields are filled before dnf and totalTime are read on
						// the next lines, so both reflect the current match and stage.
						scoreforshooter.fillOutCalculatedFields(MatchMGR.currentMatch, MatchMGR.currentMatch.matchStages.get(indexStage));
						if (scoreforshooter.dnf) {
							scoreText = "DNF";
						} else {
							// totalTime is passed through NumberUtils.roundDouble with 2 as its
							// first argument before it is turned into text.
							String totalTime = Double.toString(NumberUtils.roundDouble(2, scoreforshooter.totalTime));
							scoreText = "Total Score: "+totalTime;
						}
					} else {
						scoreText = "Incomplete";
					}
					scoreView.setText(scoreText);
					tableRow.addView(scoreView);					
					scoreRow.addView(table);
					overView.addView(nameRow);
					overView.addView(scoreRow);
					// The score row, the name row and the whole row each get the same handler, so
					// a tap anywhere on the shooter opens the same screen.
					scoreRow.setOnClickListener(new OnClickListener() {
		      			 @Override
		      			 public void onClick(View arg0) {
		      				// Only the shooter's match-level dq flag chooses the disqualified
		      				// editor. A stage DQ alone still opens the normal score editor.
		      				if (shootersInSquad.get(position).dq) {
		      					Intent intent = new Intent(ActivityScoresShootersList.this, ActivityScoresEditScoresDisqualified.class);
								    intent.putExtra("indexSquad", indexSquad);
								    intent.putExtra("indexStage", indexStage);
								    intent.putExtra("shooterID", shootersInSquad.get(position).calculateShooterUUID());
						            startActivityForResult(intent, 0);
		      				} else {
							    Intent intent = new Intent(ActivityScoresShootersList.this, ActivityScoresEditScores.class);
							    intent.putExtra("indexSquad", indexSquad);
							    intent.putExtra("indexStage", indexStage);
							    intent.putExtra("shooterID", shootersInSquad.get(position).calculateShooterUUID());
						            startActivityForResult(intent, 0);
		      				}
					      
		      			 }
				 });
					nameRow.setOnClickListener(new OnClickListener() {
		      			 @Override
		      			 public void onClick(View arg0) {
		      				if (shootersInSquad.get(position).dq) {
		      					Intent intent = new Intent(ActivityScoresShootersList.this, ActivityScoresEditScoresDisqualified.class);
								    intent.putExtra("indexSquad", indexSquad);
								    intent.putExtra("indexStage", indexStage);
								    intent.putExtra("shooterID", shootersInSquad.get(position).calculateShooterUUID());
						            startActivityForResult(intent, 0);
		      				} else {
							    Intent intent = new Intent(ActivityScoresShootersList.this, ActivityScoresEditScores.class);
							    intent.putExtra("indexSquad", indexSquad);
							    intent.putExtra("indexStage", indexStage);
							    intent.putExtra("shooterID", shootersInSquad.get(position).calculateShooterUUID());
						            startActivityForResult(intent, 0);
		      				}
		      			 }
				 });
					overView.setOnClickListener(new OnClickListener() {
		      			 @Override
		      			 public void onClick(View arg0) {
		      				if (shootersInSquad.get(position).dq) {
		      					Intent intent = new Intent(ActivityScoresShootersList.this, ActivityScoresEditScoresDisqualified.class);
								    intent.putExtra("indexSquad", indexSquad);
								    intent.putExtra("indexStage", indexStage);
								    intent.putExtra("shooterID", shootersInSquad.get(position).calculateShooterUUID());
						            startActivityForResult(intent, 0);
		      				} else {
							    Intent intent = new Intent(ActivityScoresShootersList.this, ActivityScoresEditScores.class);
							    intent.putExtra("indexSquad", indexSquad);
							    intent.putExtra("indexStage", indexStage);
							    intent.putExtra("shooterID", shootersInSquad.get(position).calculateShooterUUID());
						            startActivityForResult(intent, 0);
		      				}
		      			 }
				 });
	      			
	      		}
	      		return theView;
	      	}
	
			// The two action rows are counted only when indexSquad is not -1. For 4 shooters the
			// count is 6, or 4 when indexSquad is -1.
			@Override
			public int getCount() {
				int addTo = 0;
				if (indexSquad != -1) {
					addTo = 2;
				} 
				return shootersInSquad.size()+addTo;
			}
			@Override
			public Object getItem(int position) {
				// getItem and getItemId return placeholders; getView reads shootersInSquad itself
				// by position.
				return null;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
              });    
             
	}

	/**
	 * The request code and result are ignored. Any return from an edit or walk-on screen rebuilds
	 * the list from the squad's ID list so added or changed shooters appear, in the chosen sort.
	 */
	@Override
    protected void onActivityResult(
                int requestCode, int resultCode, Intent data) {
	    currentSquad = ((MatchMGR) getApplication()).getSquadForIndex(indexSquad);
        shootersInSquad = new ArrayList<Shooter>();
    	for (int i=0; i < currentSquad.shootersIDInSquad.size(); i++) {
    		shootersInSquad.add(MatchMGR.shooterForId(MatchMGR.currentMatch, currentSquad.shootersIDInSquad.get(i)));
    	}
    	// Re-sorts with the current factor and direction so the rebuilt list keeps the order the
    	// user chose.
    	Match.sortShooters(currSF, shootersInSquad, MatchMGR.scoresShooterListAscending, indexStage);
    	((BaseAdapter)(allShooters.getAdapter())).notifyDataSetChanged();			

	}

	/**
	 * Builds the sort-order dialog for id Integer.MAX_VALUE and returns null for any other id.
	 */
	protected Dialog onCreateDialog(int id) {
		final AlertDialog dialog;
	    if (id == Integer.MAX_VALUE) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        dialog = builder.create();
	        
	        // The radio buttons sit in separate inflated rows, not in a RadioGroup. This list lets
	        // any click clear all of them before checking one.
	        ArrayList<RadioButton> arrayOfRadios = new ArrayList<RadioButton>();
	        dialog.setCancelable(true);
	        dialog.setTitle("Set Sort Order");
	        ScrollView scrollView = new ScrollView(this);
	        LinearLayout overall = new LinearLayout(this);
	        overall.setOrientation(LinearLayout.VERTICAL);
	        LinearLayout.LayoutParams overAllparams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        overall.setLayoutParams(overAllparams);
	        overall.setPadding(5, 10, 10, 5);
	       
	        RelativeLayout.LayoutParams normal = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            normal.addRule(RelativeLayout.CENTER_VERTICAL);

	        RelativeLayout.LayoutParams rightCenter = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            rightCenter.addRule(RelativeLayout.ALIGN_RIGHT);
            rightCenter.addRule(RelativeLayout.CENTER_VERTICAL);

	        RelativeLayout.LayoutParams leftCenter = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            leftCenter.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftCenter.addRule(RelativeLayout.CENTER_VERTICAL);
            // Width-filling, 1-pixel-high layout used for the white dividers between rows.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    1);
            for (int i=0; i<types.length; i++) {
            	final int index = i;
            	// Each option is inflated from the same row layout, and its radio button, label
            	// and image are found inside it.
            	LinearLayout view = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.sort_order_scores, null);
	            view.setBackgroundColor(Color.BLACK);
            	RadioButton radiobutton = (RadioButton)view.findViewById(R.id.radioButton);
            	TextView text = (TextView)view.findViewById(R.id.textView);
	            text.setText(types[i]);
	            text.setTextColor(Color.WHITE);
	            // Pre-checks the row that matches the current sort factor. Row 2 is checked when
	            // currSF is randomize.
	            if ((currSF == Match.sortingFactor.alias && i==0) ||
	            		(currSF == Match.sortingFactor.time && i==1) ||
	            		(currSF == Match.sortingFactor.randomize && i==2)) {
	            	radiobutton.setChecked(true);
	            }
	            arrayOfRadios.add(radiobutton);
	            {
	            	final RadioButton radioButton = radiobutton;
	            	radioButton.setOnClickListener(new OnClickListener() {
	        			 @Override
	        			 public void onClick(View v) {
	                		 // The handler dismisses the dialog, moves the check mark, updates
	                		 // currSF and the stored code, then re-sorts and refreshes the list.
	                		 dialog.dismiss();
		            		 for (int j=0; j<arrayOfRadios.size(); j++) {
		            			 arrayOfRadios.get(j).setChecked(false);
		            		 }
		            		 radioButton.setChecked(true);
		            		 if (index == 0) {
		            			 currSF = Match.sortingFactor.alias;
		            			 setDefaultSort("A");
		            		 } else if (index == 1) {
		            			 currSF = Match.sortingFactor.time;
		            			 setDefaultSort("T");
		            		 }  else if (index == 2) {
		            			 currSF = Match.sortingFactor.randomize;
		            			 setDefaultSort("R");
		            		 } 		            		 
		           				Match.sortShooters(currSF, shootersInSquad, MatchMGR.scoresShooterListAscending, indexStage);
		           				((BaseAdapter) (allShooters.getAdapter())).notifyDataSetChanged();				
	        			 }
				 });
	                // The label repeats the radio's handler, so tapping the text selects the
	                // option just as the button does.
	                text.setOnClickListener(new OnClickListener() {
	        			 @Override
	        			 public void onClick(View v) {
	                		 dialog.dismiss();
		            		 for (int j=0; j<arrayOfRadios.size(); j++) {
		            			 arrayOfRadios.get(j).setChecked(false);
		            		 }
		            		 radioButton.setChecked(true);
		            		 if (index == 0) {
		            			 currSF = Match.sortingFactor.alias;
		            			 setDefaultSort("A");
		            		 } else if (index == 1) {
		            			 currSF = Match.sortingFactor.time;
		            			 setDefaultSort("T");
		            		 }  else if (index == 2) {
		            			 currSF = Match.sortingFactor.randomize;
		            			 setDefaultSort("R");
		            		 } 		            		 
		           				Match.sortShooters(currSF, shootersInSquad, MatchMGR.scoresShooterListAscending, indexStage);
		           				((BaseAdapter) (allShooters.getAdapter())).notifyDataSetChanged();				
	        			 }
	                });
	            }
	            // Only the Random row shows the re-randomize image. The other rows leave it as the
	            // inflated layout has it.
	            if (i == 2) {
	            	ImageView reRandomize = (ImageView)view.findViewById(R.id.imageView);
	            	reRandomize.setImageResource(R.drawable.redo_inverted);
	            	reRandomize.setBackgroundColor(Color.TRANSPARENT);
	            	{
	            		final RadioButton radioButton = radiobutton;
	            		reRandomize.setOnClickListener(new OnClickListener() {
		        			 @Override
		        			 public void onClick(View arg0) {
		        				 // Asks the match to randomize again for this stage and these
		        				 // shooters. It then forces the random factor, stores "R" and
		        				 // sorts with it.
		        				 MatchMGR.currentMatch.reRandomize(indexStage, shootersInSquad, MatchMGR.scoresShooterListAscending);
			            		 for (int j=0; j<arrayOfRadios.size(); j++) {
			            			 arrayOfRadios.get(j).setChecked(false);
			            		 }
			            		 radioButton.setChecked(true);
		            			 currSF = Match.sortingFactor.randomize;
		            			 setDefaultSort("R");
		            			Match.sortShooters(currSF, shootersInSquad, MatchMGR.scoresShooterListAscending, indexStage);
		           				((BaseAdapter) (allShooters.getAdapter())).notifyDataSetChanged();				
		        			 }
					 });
					 	reRandomize.setOnClickListener(new OnClickListener() {
		        			 @Override
		        			 public void onClick(View arg0) {
		        				 MatchMGR.currentMatch.reRandomize(indexStage, shootersInSquad, MatchMGR.scoresShooterListAscending);
			            		 for (int j=0; j<arrayOfRadios.size(); j++) {
			            			 arrayOfRadios.get(j).setChecked(false);
			            		 }
			            		 radioButton.setChecked(true);
		            			 currSF = Match.sortingFactor.randomize;
		            			 setDefaultSort("R");
		            			Match.sortShooters(currSF, shootersInSquad, MatchMGR.scoresShooterListAscending, indexStage);
		           				((BaseAdapter) (allShooters.getAdapter())).notifyDataSetChanged();				
		        			 }
					 });
	            	}
	            	reRandomize.setVisibility(View.VISIBLE);
	            }
	            // A divider goes before every row except the first, so three options get two
	            // dividers.
	            if (i!=0) {
	            	View divider = new View(this);
	            	divider.setBackgroundColor(Color.WHITE);
	            	divider.setLayoutParams(params);
	                overall.addView(divider);
	            }
	            overall.addView(view);

            }
            // The rows are wrapped in a ScrollView so the options stay reachable on short screens.
            scrollView.addView(overall);
	        dialog.setView(scrollView); 
	    } else {
	    	dialog = null;
	    }
	    return dialog;
	}

}
