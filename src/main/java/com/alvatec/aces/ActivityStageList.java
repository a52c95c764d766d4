/*
 * Shows the stages of MatchMGR.currentMatch as a list whose last row is an Add Stage button, and
 * routes every change through ActivityModifyStage or a delete confirmation. Tapping a stage row,
 * or choosing Edit from its long-press menu, sends that stage's index to ActivityModifyStage,
 * while Add Stage sends -1. On return, onActivityResult refreshes the list. Delete uses the
 * activity's managed dialogs with the stage index as the dialog id, so onCreateDialog builds the
 * confirmation once per index and onPrepareDialog rewrites its text before each showing. The
 * adapter reads the shared match list on every call and holds no copy of it.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivityStageList extends Activity{
	
    /**
     * Set in onCreate; later callbacks use it to reach the adapter and call notifyDataSetChanged.
     */
    ListView allStages;

    
    /**
     * Starts ActivityModifyStage for the stage at index with request code 0; onActivityResult only
     * uses the return to refresh the list.
     */
    void editStage(int index){
		Intent intent = new Intent(ActivityStageList.this,ActivityModifyStage.class);
		intent.putExtra("index", index);
		startActivityForResult(intent, 0);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // With 3 stages, positions 0 to 2 get the menu, and position 3, the extra row counted by
        // getCount, gets none.
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).position == MatchMGR.currentMatch.matchStages.size())
            return; // the Add Stage row has no stage to edit or delete
        menu.add("Edit");
        menu.add("Delete");
      }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      
      String title = item.getTitle().toString();
      // Any title other than Edit is taken as Delete; the list position doubles as the dialog id,
      // which onCreateDialog and onPrepareDialog map back to a stage.
      if (title.equals("Edit")){
    	  editStage(info.position);
      } else {
    	  showDialog(info.position);
      }
      
      return true;
    }


		@Override
		public void onResume()
		{
		   super.onResume();
		   // Calls onConfigurationChanged directly so the background and device code are set on
		   // each resume, not only when a configuration change is delivered.
		   onConfigurationChanged(getResources().getConfiguration());
		   MatchMGR.getDeviceCode(getApplicationContext(), (TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));
 		}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Tablets get a portrait or landscape background to match the orientation, and every other
        // device type gets the single phone portrait image; a tablet orientation that is neither
        // leaves the background unchanged.
        if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet)
        {
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
	        }
	        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
	        }
        }
        else
        {
        	findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
        }	
		MatchMGR.getDeviceCode(getApplicationContext(), (TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        ((MatchMGR)getApplication()).checkIfBootedFromMemory();
        
        ((TextView)findViewById(R.id.textTitle)).setText("Stages");
        
        allStages = (ListView) findViewById(R.id.list);
        // Enables long presses on the list so onCreateContextMenu can offer Edit and Delete.
        registerForContextMenu(allStages);
        // A transparent cache hint keeps the list's scrolling cache from painting a solid color
        // over the background image.
        allStages.setCacheColorHint(Color.TRANSPARENT);
        
        allStages.setAdapter(new BaseAdapter() {
        	public int getCount() {
        		// One row per stage plus one for the Add Stage button, so an empty match still
        		// shows the button.
        		return MatchMGR.currentMatch.matchStages.size() + 1;
        	}

        	// Nothing here looks rows up by item or id; getView and the click handlers work from
        	// the position, so these return fixed placeholders.
        	public Object getItem(int position) {
        		return null;
        	}

        	public long getItemId(int position) {
        		return 0;
        	}

        	// Builds a new row view on each call: the last position becomes a centered Add Stage
        	// button, and every other position becomes a stage name with a right arrow.
        	public View getView(final int position, View convertView, ViewGroup parent) {
        		
        		View row;
        		
                if (position == MatchMGR.currentMatch.matchStages.size()) {
                
                 row = new LinearLayout(ActivityStageList.this);;
                 ((LinearLayout) row).setOrientation(LinearLayout.VERTICAL);
                 ((LinearLayout) row).setPadding(10, 10, 10, 10);

                 Button addStageButton = new Button(ActivityStageList.this);
                 addStageButton.setText("Add Stage");
                 addStageButton.setTypeface(null, Typeface.BOLD);
                 ((LinearLayout) row).setGravity(Gravity.CENTER);

                 addStageButton.setOnClickListener( new View.OnClickListener() {
	         			public void onClick(View v) {
	         				Intent intent = new Intent(ActivityStageList.this,ActivityModifyStage.class);
	         				// Index -1 is the value this screen sends for a new stage, distinct
	         				// from any valid stage index.
	         				intent.putExtra("index", -1);
	         	            startActivityForResult(intent, 0);
							}
	         		});
                 
                 ((LinearLayout) row).addView(addStageButton);
                 
                } else {
                	        		
            	row = new RelativeLayout(ActivityStageList.this);
            	
            	((RelativeLayout) row).setPadding(0, 15, 0, 15);
            	
		 		row.setClickable(true);
		 		row.setOnClickListener( new View.OnClickListener() {
		 			public void onClick(View v) {
		 				// position is final, so each listener keeps the index its row was built
		 				// for.
		 				editStage(position);
					}
		 		});
		 		row.setOnLongClickListener( new View.OnLongClickListener() {
		 			
					// Returning false leaves the long press unconsumed instead of handling it
					// here.
					public boolean onLongClick(View arg0) {
		 				return false;
					}
				});	
            	
            	TextView name = new TextView(ActivityStageList.this);
            	RelativeLayout left = new RelativeLayout(ActivityStageList.this);
            	RelativeLayout right = new RelativeLayout(ActivityStageList.this);
            	
            	name.setText(MatchMGR.currentMatch.matchStages.get(position).stageName);
            	name.setTextColor(MatchMGR.listTextColor);
            	name.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                ImageView rightArrow = new ImageView(ActivityStageList.this);
                rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_east));
                
            	left.addView(name);
            	right.addView(rightArrow);
            	
            	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            	        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	
                
                // Pins the arrow container to the right edge and centers it vertically; the name
                // container keeps default params, so it sits at the top left inside its padding.
                layoutParams = new RelativeLayout.LayoutParams(
                       RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                
                
                right.setGravity(Gravity.RIGHT);
                right.setLayoutParams(layoutParams);
                right.setPadding(0, 0, 15, 0);

                left.setGravity(Gravity.LEFT);
                left.setPadding(15,0,0,0);
                
                ((RelativeLayout) row).addView(left);
                ((RelativeLayout) row).addView(right);
                
               }
                
            return row;
            }
        });
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((BaseAdapter)allStages.getAdapter()).notifyDataSetChanged();
	}
    
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
	    ((AlertDialog) dialog).setMessage("Are you sure you want to delete the stage: \"" + MatchMGR.currentMatch.matchStages.get(id).stageName + "\"?");
	};	
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Confirmation dialog for deleting the stage at index id
		
		Dialog dialog;
		
		// An id past the end of the list yields no dialog; with 2 stages, only ids 0 and 1 get a
		// confirmation.
		if (id >= MatchMGR.currentMatch.matchStages.size()) { 
			dialog = null;
		} else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			   
		builder.setMessage("Are you sure you want to delete the stage: \"" + MatchMGR.currentMatch.matchStages.get(id).stageName + "\"?")
	    .setCancelable(false)
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	// Deletes through MatchMGR and then refreshes the adapter so the row disappears; the
	    	// dialog stays cached under this id and gets new text from onPrepareDialog next time.
	    	public void onClick(DialogInterface dialog, int which) {
	    		((MatchMGR)getApplication()).deleteStagefromCurrMatch(id);
	    		((BaseAdapter)allStages.getAdapter()).notifyDataSetChanged();
	    	}
	    })
	    .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
	    	}
	    });
			dialog = builder.create();
		}
		return dialog;
	}
	
}
