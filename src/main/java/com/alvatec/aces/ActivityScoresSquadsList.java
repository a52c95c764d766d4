/*
 * Lists the posses of one stage and opens ActivityScoresShootersList for the chosen one. The stage
 * index comes from the intent, or from shared preferences when the intent has no extras. onPause
 * stores the index back under the same key, so a later launch without extras returns to the same
 * stage. Rows come from an anonymous BaseAdapter over the squad list fetched once in onCreate,
 * followed by optional No Posse and All Shooters rows. Taps pass the stage and a posse code: -2
 * for no posse, -1 for all shooters, otherwise the list index. Returning from the child screen
 * redraws the rows.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityScoresSquadsList extends Activity
{	
	ListView squadList;
	int indexStage;
	@Override
	public void onResume() 
	{
		super.onResume();
		Log.d("ACES","resume");
		onConfigurationChanged(getResources().getConfiguration());   
		MatchMGR.getDeviceCode(this.getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));				
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        Log.d("ACES","config change");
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
    	Log.d("ACES","end config change");
    }
  
    
    @Override
	public void onPause() 
	{
		super.onPause();
		Log.d("Practiscore","saving preferences");		
		SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This prefix and key must match the read in onCreate; change both together.
		String prefix = "ActivityScoresSquadsList-";
	    editor.putInt(prefix + "indexStage", indexStage);
		editor.commit();
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		try
		{		
			// If getExtras() returns null this line throws and the catch supplies the stage; a
			// bundle that lacks the key gives 0 instead.
			indexStage = getIntent().getExtras().getInt("indexStage");
		} 
		catch (Exception e) 
		{
			// no extras passed: fall back to the last saved stage
			SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
			String prefix = "ActivityScoresSquadsList-";
			indexStage = settings.getInt(prefix + "indexStage", 0);
		}		
		((MatchMGR)getApplication()).checkIfBootedFromMemory();				

		LinearLayout entireLayout = (LinearLayout) findViewById(R.id.entireLinearLayout);	
		TextView moreinfo = (TextView)findViewById(R.id.textmoreinfo);
	    // The shared list layout carries a more-info line that this screen does not use, so it is
	    // removed.
	    entireLayout.removeView(moreinfo);	    
	    
		((TextView)findViewById(R.id.textTitle)).setText("Posses");

		squadList = (ListView)findViewById(R.id.list);
		squadList.setCacheColorHint(Color.TRANSPARENT);
		
		// Fetched once; every later refresh of the adapter still reads this same list object.
		final ArrayList<MatchMGR.squad> allSquads = ((MatchMGR)getApplication()).getAllSquads();
		squadList.setAdapter(new BaseAdapter() 
			{

				public int getCount() 
				{
					// Example: with 3 posses and some shooters in no posse, the count is 3+1+1 =
					// 5, giving rows 0-2 for posses, row 3 for No Posse and row 4 for All
					// Shooters. Without such shooters the count is 4 and row 3 is All Shooters.
					// With no posses and no unassigned shooters the list is empty, because the All
					// Shooters row is added only when total is nonzero.
					int total = allSquads.size();
					
					// extra rows for shooters without a posse and for all shooters
					if(MatchMGR.hasZeroSquadShooters())
						total++;
					
					if(total != 0)
						total++;

					return total;
				}

				public Object getItem(int position) 
				{
					return null;
				}

				public long getItemId(int position) 
				{
					return 0;
				}

				public View getView(final int position, View convertView, ViewGroup parent) 
				{

					// A new row tree is built on every call and convertView is not reused.
					LinearLayout overView = new LinearLayout(ActivityScoresSquadsList.this);
					overView.setOrientation(LinearLayout.VERTICAL);

					RelativeLayout nameRow = new RelativeLayout(ActivityScoresSquadsList.this);
					nameRow.setPadding(0, 15, 0, 15);
					nameRow.setClickable(true);

					TextView name = new TextView(ActivityScoresSquadsList.this);
					RelativeLayout left = new RelativeLayout(ActivityScoresSquadsList.this);
					RelativeLayout right = new RelativeLayout(ActivityScoresSquadsList.this);

					// Labels follow the getCount layout: the row right after the posses is No
					// Posse when unassigned shooters exist, otherwise All Shooters.
					if(position == allSquads.size())
					{
						if(MatchMGR.hasZeroSquadShooters())
							name.setText("No Posse");
						else
							name.setText("All Shooters");
					}
					else if(position == allSquads.size() + 1)
					{
						name.setText("All Shooters");						
					}
					else
						name.setText("Posse " + Integer.toString(allSquads.get(position).squadNumber));
					
					name.setTextColor(MatchMGR.listTextColor);
					name.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

					ImageView rightArrow = new ImageView(ActivityScoresSquadsList.this);
					rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_east));

					left.addView(name);
					right.addView(rightArrow);

					RelativeLayout.LayoutParams rightTemp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The arrow sits at the right edge, centred vertically, in a box fixed at 60
					// pixels tall.
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.height = 60;
					right.setGravity(Gravity.RIGHT);
					right.setLayoutParams(params);
					right.setPadding(0, 0, 15, 0);

					left.setGravity(Gravity.LEFT);
					left.setPadding(15, 0, 0, 0);

					nameRow.addView(left);
					nameRow.addView(right);

					overView.addView(nameRow);

					nameRow.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View arg0) 
						{
							Intent intent = new Intent(ActivityScoresSquadsList.this,ActivityScoresShootersList.class);
							intent.putExtra("indexStage", indexStage);
							
							// The codes follow the same position rules as the labels: -2 for the
							// No Posse row, -1 for All Shooters, otherwise the index into
							// allSquads.
							if(position == allSquads.size())
							{
								if(MatchMGR.hasZeroSquadShooters())
									 intent.putExtra("indexSquad",-2);
								else
									intent.putExtra("indexSquad",-1);
							}
							else if(position == allSquads.size() + 1)
							{						
								intent.putExtra("indexSquad",-1);
							}
							else
								intent.putExtra("indexSquad",position);
							
							startActivityForResult(intent,0);
						}
					});

					// Taps on the outer container that nameRow does not consume land here. This
					// handler sends -1 only for the row at allSquads.size() and the raw position
					// for every other row.
					overView.setOnClickListener(new View.OnClickListener() 
					{

						public void onClick(View v) 
						{
							Intent intent = new Intent(ActivityScoresSquadsList.this,ActivityScoresShootersList.class);
							intent.putExtra("indexStage", indexStage);
							
							if(position != allSquads.size())
								intent.putExtra("indexSquad", position);
							else
								intent.putExtra("indexSquad", -1);
							startActivityForResult(intent,0);
						}
					});

					return overView;
				}
			});
	}
    
    /**
     * notifyDataSetChanged reruns getCount and getView, so a change in hasZeroSquadShooters shows
     * once the child screen returns.
     */
    protected void onActivityResult (int requestCode,int resultCode,Intent data) 
    {
    	((BaseAdapter)squadList.getAdapter()).notifyDataSetChanged();
    }
}
