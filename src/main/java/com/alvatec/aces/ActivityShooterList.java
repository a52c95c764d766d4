/*
 * Shows the current match's shooters as a list and lets the user sort, add, edit, delete or
 * restore them. The adapter reads MatchMGR.currentMatch.allShooters() directly, so every action
 * sorts or changes that list in place and then calls notifyDataSetChanged. Sort field and
 * direction live in static MatchMGR fields, are saved to SharedPreferences, and are reapplied by
 * Match.sortShooters after each change. Adding and editing go through ActivityModifyShooter for a
 * result, and onActivityResult re-sorts on return. Deleting and undoing go through managed dialogs
 * whose integer id encodes both the action and the shooter's list position.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityShooterList extends Activity {
 
	LinearLayout SortBy;
	Button addShooterButton;
	ListView allShooters;
	ImageView Arrow;
	/**
	 * Sort factor used by every re-sort; set in onCreate from the stored code and changed by the
	 * sort dialog.
	 */
	Match.sortingFactor currSF;

	/**
	 * Labels for the sort dialog rows; row 0 selects alias sorting (code "A") and row 1 regular
	 * sorting (code "N").
	 */
	String[] types = {
			"Alphabetic",
			"None",
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shooter_list);
        
		((MatchMGR) getApplication()).checkIfBootedFromMemory();
		
		findViewById(R.id.editDivisions).setVisibility(View.VISIBLE);
		findViewById(R.id.editDivisions).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0)
			{
				startActivity (new Intent(ActivityShooterList.this, ActivityModifyCategories.class));
			}
		});					
		
		SortBy = (LinearLayout)this.findViewById(R.id.sortBy);
		SortBy.setOnClickListener(new View.OnClickListener() 
		{
	            public void onClick(View arg0) {
	            	// Integer.MAX_VALUE is kept for the sort dialog so it cannot clash with delete
	            	// ids, which are non-negative positions, or undo ids, which are negative.
	            	showDialog(Integer.MAX_VALUE);
	        }
		});
		final Button ascending = (Button)this.findViewById(R.id.ascending);
		// shooterListAscending holds 1 for ascending and -1 for descending.
		if (MatchMGR.shooterListAscending==1)
			ascending.setText("Ascending");
		else
			ascending.setText("Descending");
		ascending.setOnClickListener(new View.OnClickListener() 
		{
	            public void onClick(View arg0) {
	            	int newAscending;
	            	// The button's own label is the toggle state: flip it, store the new
	            	// direction, re-sort in place and redraw.
	            	if (ascending.getText().equals("Ascending"))
	            	{
	            		ascending.setText("Descending");		   	    	    	
	            		newAscending = -1;
	            	}
	            	else
	            	{
	            		ascending.setText("Ascending");		   	    	    	
	            		newAscending = 1;
	            	}
	        		setAscending(newAscending);
	            	Match.sortShooters(currSF, MatchMGR.currentMatch.allShooters(), 
	            			   MatchMGR.shooterListAscending, 0);
	            	((BaseAdapter)allShooters.getAdapter()).notifyDataSetChanged(); 
	        }
		});
		
		TextView textTitle = (TextView)this.findViewById(R.id.textTitle);
		textTitle.setText("Shooters");
		
		addShooterButton = (Button)this.findViewById(R.id.addShooter);
		setAddShooterText();
		addShooterButton.setOnClickListener(new View.OnClickListener() 
		{
	            public void onClick(View v) {
	            	// Request code 0 for a new shooter; onActivityResult ignores the code and
	            	// always re-sorts and relabels.
	            	startActivityForResult (new Intent(ActivityShooterList.this, ActivityModifyShooter.class), 0);
	        }
		});
		
		//List of all shooters in the current match
		allShooters = (ListView)this.findViewById(R.id.list);
		allShooters.setClickable(true);
		// A transparent cache hint keeps the list from drawing a solid colour over the custom
		// background while scrolling.
		allShooters.setCacheColorHint(Color.TRANSPARENT);
		allShooters.setAdapter(new BaseAdapter() {
		public int getCount() {
			// The count is read live, so in-place sorts, removals and additions show up once the
			// adapter is notified.
			return MatchMGR.currentMatch.allShooters().size();
		}
		// Rows locate their shooter by position, so item objects and ids are not used.
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on each call and convertView is not reused, so each row's
			// listeners capture the current position.
			RelativeLayout shooterRow = new RelativeLayout(ActivityShooterList.this);
			shooterRow.setPadding(0, 15, 0, 15);
			shooterRow.setClickable(true);
			shooterRow.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle("Shooter Options:");
					// Every item's id carries the row position so onContextItemSelected can find
					// the shooter; the title text selects the action.
					menu.add(0, position, 0, "Edit");
					if (!MatchMGR.currentMatch.allShooters().get(position).deleted)
						menu.add(0, position, 0, "Delete");
					else
						menu.add(0, position, 0, "Undo Delete");
				}
			});
			shooterRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		            	editShooter(position);
		        }
			});
			shooterRow.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View arg0) {
					// Returning false leaves the long press unconsumed, so the view falls back to
					// showing the context menu built above.
					return false;
				}
			});
				
			//Create new text-view and set type-face, and add padding:
			TextView name = new TextView(ActivityShooterList.this);
			RelativeLayout left = new RelativeLayout(ActivityShooterList.this);
			RelativeLayout right = new RelativeLayout(ActivityShooterList.this);
			name.setText(MatchMGR.currentMatch.allShooters().get(position).getFullName());
			name.setTextColor(MatchMGR.listTextColor);

			//Set text size
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			//Create an arrow pointing to the right
			ImageView rightArrow = new ImageView(ActivityShooterList.this);
			rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_east));
			left.addView(name);
			right.addView(rightArrow);
			RelativeLayout.LayoutParams lpA = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);	
			RelativeLayout.LayoutParams lpB = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The arrow is pinned to the right edge and centred vertically, while the name stays
			// on the left with matching 15px padding.
			lpB.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); lpB.addRule(RelativeLayout.CENTER_VERTICAL);
			right.setGravity(Gravity.RIGHT);
			right.setLayoutParams(lpB);	
			right.setPadding(0, 0, 15, 0);	
			left.setGravity(Gravity.LEFT);
			left.setPadding(15, 0, 0, 0);	
			shooterRow.addView(left);
			shooterRow.addView(right);

			//Mark deleted and disqualified shooters
			if (MatchMGR.currentMatch.allShooters().get(position).deleted)
			{
				name.setText("(DEL) " + name.getText().toString());
				shooterRow.setBackgroundColor(MatchMGR.deletedColor);
			}
			else if (MatchMGR.currentMatch.allShooters().get(position).dq)	
			{
				name.setText("(DQ) " + name.getText().toString());
				shooterRow.setBackgroundColor(MatchMGR.deletedColor);
			}
			return shooterRow;
		}
		});

		// Stored code "N" maps to regular sorting and "A" to alias sorting; the list is sorted
		// once before it is first drawn.
		if (MatchMGR.shooterListSort.equals("N"))
			currSF = Match.sortingFactor.regular;
		else if (MatchMGR.shooterListSort.equals("A"))
			currSF = Match.sortingFactor.alias;
		Match.sortShooters(currSF, MatchMGR.currentMatch.allShooters(), 
				   MatchMGR.shooterListAscending, 0);
	}	

 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// An edit may change the fields the list sorts by, and an add changes the count, so the
		// list is re-sorted and the button relabelled.
		Match.sortShooters(currSF, MatchMGR.currentMatch.allShooters(), 
				   MatchMGR.shooterListAscending, 0);	
		setAddShooterText();
		((BaseAdapter)allShooters.getAdapter()).notifyDataSetChanged(); 
	}

 	void setAddShooterText()
 	{
		// Label shows the next number: with 4 entries it reads "Add Shooter #5". Soft-deleted
		// shooters stay in the list and are counted.
		String t = "Add Shooter #";
		t += Integer.toString(MatchMGR.currentMatch.allShooters().size()+1);
		addShooterButton.setText(t);		
 	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// All three menu items share the row position as their id, so the title alone tells which
		// action was picked.
		String title = item.getTitle().toString();
		int index = item.getItemId();	
		if (title.equals("Edit")) {
			editShooter(index);
		} else if (title.equals("Delete")) {
			//Ask to confirm the delete
			showDialog(index);
		} else {
			//Ask to confirm undoing the delete
			showDialog(index*-1-1);
		}
		return true;
	}
	
	/**
	 * showDialog creates each id's dialog once and reuses it, and this runs before every show. The
	 * message is rewritten with the alias of whoever now holds that position, because re-sorting
	 * may have moved shooters since creation.
	 */
	protected void onPrepareDialog(int id, Dialog d) {
		// The sort dialog has no per-shooter text to refresh.
		if (id != Integer.MAX_VALUE)
		{
			String name;
			if (id < 0)
			{
				// Decodes the undo id back to a position, e.g. -4 gives 3.
				name = MatchMGR.currentMatch.allShooters().get(id*-1-1).alias;
				((AlertDialog)d).setMessage ("Are you sure you want to undo your delete of: " + "\"" +  name + "\"?");
			}
			else
			{
				name = MatchMGR.currentMatch.allShooters().get(id).alias;
				((AlertDialog)d).setMessage("Are you sure you want to delete the shooter: " + "\"" + name + "\"?");
			}
		}
	}
	/**
	 * Builds one of three dialogs chosen by id: the sort picker for Integer.MAX_VALUE, undo-delete
	 * for negative ids, and delete for non-negative ids.
	 */
	protected Dialog onCreateDialog(int id) { 
		if (id == Integer.MAX_VALUE)
		{
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // The dialog is created up front so the row listeners below can capture it and dismiss
		    // it once a choice is made.
		    final AlertDialog ab = builder.create();
		    final ArrayList<RadioButton> radios = new ArrayList<RadioButton>();   	    
		    ab.setCancelable(true);    
		    ab.setTitle("Set Sort Order");

	        ScrollView sv = new ScrollView(this);
	        LinearLayout overall = new LinearLayout(this);
	        overall.setOrientation(LinearLayout.VERTICAL);
	        overall.setBackgroundColor(Color.BLACK);
	        overall.setPadding(5, 10, 10, 5);// view.setPadding(left, top, right, bottom);
	        
	        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
	        					  ViewGroup.LayoutParams.MATCH_PARENT,
	        					  ViewGroup.LayoutParams.MATCH_PARENT);
	        
	        //Dynamically add a bunch of textViews with the choices that are here
	        ViewGroup.LayoutParams dividerLP = new ViewGroup.LayoutParams(
						  ViewGroup.LayoutParams.MATCH_PARENT,
						  1);	
	        
	        // Each label gets a row holding a radio button and text; a one-pixel white divider is
	        // added above every row except the first.
	        for (int i = 0; i < types.length; i++)
	        {
	        	final int rowIndex = i;
	        	LinearLayout row = new LinearLayout(this);
	        	row.setOrientation(LinearLayout.HORIZONTAL);
	            
	        	TextView tv = new TextView(this);
	        	tv.setText(types[i]);
	            tv.setTextColor(Color.WHITE);
	        	tv.setLayoutParams(lp);
	        	tv.setGravity(Gravity.CENTER);

	        	//Check the radio button of the current sort order
	        	final RadioButton rb = new RadioButton(this);
	        	rb.setGravity(Gravity.LEFT);
	            // Pre-checks the radio that matches the current sort factor; if currSF matches
	            // neither, no radio starts checked.
	            if ((currSF == Match.sortingFactor.alias && i == 0) ||
	            	(currSF == Match.sortingFactor.regular && i == 1))
	            	rb.setChecked(true);
	            	
	            radios.add(rb);
	    		// Row, radio and label all get the same handler, so a tap anywhere on the row
	    		// picks that order. The handler dismisses, clears every radio, checks this one,
	    		// stores the factor, re-sorts and redraws.
	    		row.setOnClickListener(new View.OnClickListener() {
	          			public void onClick(View v) {
	          			ab.dismiss();
	        	        for (int j = 0; j < radios.size(); j++)
	        	        	radios.get(j).setChecked(false);
        	        	rb.setChecked(true);
        	            if (rowIndex == 0)
        	            {
        	            	currSF = Match.sortingFactor.alias;
        	        		setDefaultSort("A");
        	            }
        	            else if (rowIndex == 1)
        	            {
        	            	currSF = Match.sortingFactor.regular;
        	        		setDefaultSort("N");
        	            }
        	        	Match.sortShooters(currSF, MatchMGR.currentMatch.allShooters(), 
        	        			   MatchMGR.shooterListAscending, 0);
        	        	((BaseAdapter)allShooters.getAdapter()).notifyDataSetChanged(); 
	          		}
	          	});		
	    		rb.setOnClickListener(new View.OnClickListener() {
	          			public void onClick(View v) {
	          			ab.dismiss();
	        	        for (int j = 0; j < radios.size(); j++)
	        	        	radios.get(j).setChecked(false);
        	        	rb.setChecked(true);
        	            if (rowIndex == 0)
        	            {
        	            	currSF = Match.sortingFactor.alias;
        	        		setDefaultSort("A");
        	            }
        	            else if (rowIndex == 1)
        	            {
        	            	currSF = Match.sortingFactor.regular;
        	        		setDefaultSort("N");
        	            }
        	        	Match.sortShooters(currSF, MatchMGR.currentMatch.allShooters(), 
        	        			   MatchMGR.shooterListAscending, 0);
        	        	((BaseAdapter)allShooters.getAdapter()).notifyDataSetChanged(); 
	          		}
	          	});			
	    		tv.setOnClickListener(new View.OnClickListener() {
	          			public void onClick(View v) {
	          			ab.dismiss();
	        	        for (int j = 0; j < radios.size(); j++)
	        	        	radios.get(j).setChecked(false);
      	        		rb.setChecked(true);
	  	            if (rowIndex == 0)
	  	            {
	  	            	currSF = Match.sortingFactor.alias;
	  	        		setDefaultSort("A");
	  	            }
	  	            else if (rowIndex == 1)
	  	            {
	  	            	currSF = Match.sortingFactor.regular;
	  	        		setDefaultSort("N");
	  	            }
	  	        	Match.sortShooters(currSF, MatchMGR.currentMatch.allShooters(), 
	  	        			   MatchMGR.shooterListAscending, 0);
	  	        	((BaseAdapter)allShooters.getAdapter()).notifyDataSetChanged(); 
	          		}
	          	});			
	        	row.addView(rb);
	        	row.addView(tv);
	        	if (i != 0)
	        	{
		        	View divider = new View(this);
		        	divider.setBackgroundColor(Color.WHITE);
		        	divider.setLayoutParams(dividerLP);            
		        	overall.addView(divider);
	        	}
            	overall.addView(row);
	        }	    		
	        sv.addView(overall);
	        ab.setView(sv);
		    return ab;
		}
		else if (id < 0)
		{
			// Same decoding as onPrepareDialog: id -1 refers to position 0.
			final int shooterIndex = id*-1-1;
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // This message is only the first one; onPrepareDialog replaces it before each showing.
		    String name = MatchMGR.currentMatch.allShooters().get(shooterIndex).alias;
		    builder.setMessage("Are you sure you want to undo your delete of: "  + "\"" +  name + "\"?")
		    .setCancelable(false)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        // Undo clears the flag, stamps the modification time and rebuilds the active set
		        // before the match is written, so the change is saved along with its time.
		        public void onClick(final DialogInterface dialog, final int id) {
		        	MatchMGR.currentMatch.allShooters().get(shooterIndex).deleted = false;
		        	MatchMGR.currentMatch.allShooters().get(shooterIndex).deletedModified = MatchMGR.getCurrentTimeGMT();	   
		        	MatchMGR.currentMatch.setActiveShooters(MatchMGR.currentMatch.nonDeletedShooters());
		        	MatchMGR.currentMatch.writeMatchDefAtomic();
		        	((BaseAdapter)allShooters.getAdapter()).notifyDataSetChanged(); 
		        }
		    })
		    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface dialog, final int id) {
		             // Cancelling leaves the shooter's flags and the saved match unchanged.
		             dialog.cancel();
		        }
		    });
		    AlertDialog alert = builder.create();
			return alert;
		}
		else
		{
			//Request confirmation
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // The first message uses "last, first", but onPrepareDialog overwrites it with the
		    // alias before the dialog appears.
		    String name = MatchMGR.currentMatch.allShooters().get(id).lastName+", "+MatchMGR.currentMatch.allShooters().get(id).firstName;
		    builder.setMessage("Are you sure you want to delete the shooter: " + "\"" + name + "\"?")
		    .setCancelable(false)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        // Naming the click argument `which` keeps the outer `id`, the shooter's position,
		        // visible inside the listener.
		        public void onClick(final DialogInterface dialog, final int which) {
					// In creation mode the shooter is removed outright and the add button
					// recounted. Otherwise the shooter is only flagged, timestamped, dropped from
					// the active set and saved, so an undo can restore them.
					if (MatchMGR.currentMatch.isMatchCreationMode())
					{    	
						((MatchMGR)getApplication()).deleteShooterFromCurrMatch(id);
						setAddShooterText();
					}
					else
					{
						MatchMGR.currentMatch.allShooters().get(id).deleted = true;
						MatchMGR.currentMatch.allShooters().get(id).deletedModified = MatchMGR.getCurrentTimeGMT();
						MatchMGR.currentMatch.setActiveShooters(
								MatchMGR.currentMatch.nonDeletedShooters());   		       	
						MatchMGR.currentMatch.writeMatchDefAtomic();
					}
		        	((BaseAdapter)allShooters.getAdapter()).notifyDataSetChanged(); 
		        }
		    })
		    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface dialog, final int id) {
		             dialog.cancel();
		        }
		    });
		    AlertDialog alert = builder.create();
		    return alert;
		}
	}
	
	/**
	 * Updates the static code that onCreate reads, then saves it. commit writes synchronously, so
	 * the choice survives even if the process ends right after.
	 */
	void setDefaultSort(String toSet)
	{
		MatchMGR.shooterListSort = toSet;
	    SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE); 
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(MatchMGR.shooterListSortPref, toSet);
	    editor.commit();
	}
	/**
	 * Passes the row position as the "index" extra; the list is re-sorted when the editor returns.
	 */
	void editShooter (int index)
	{
		Intent myIntent = new Intent(this, ActivityModifyShooter.class);
		myIntent.putExtra("index", index);
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Same pattern as setDefaultSort: stores the direction (1 or -1) in the static field and saves
	 * it synchronously.
	 */
	void setAscending(int toSet)
	{
		MatchMGR.shooterListAscending = toSet;
	    SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE); 
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(MatchMGR.shooterListAscendingPref, toSet);
	    editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calling the configuration handler here applies the orientation background and refreshes
		// the device code each time the activity comes to the front, not only on rotation.
		onConfigurationChanged(getResources().getConfiguration());
		MatchMGR.getDeviceCode(getApplicationContext(), 
				(TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    // Tablets get separate landscape and portrait backgrounds, left unchanged if orientation
	    // is neither; other devices always get the single portrait background.
	    if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet)
	    {
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        	findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
	        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	        	findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
	    }
	    else
	    	findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);

		MatchMGR.getDeviceCode(getApplicationContext(), 
				(TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));		
	}
	
	
}
