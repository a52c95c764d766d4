/*
 * Lists every stage of the current match and opens ActivityScoresSquadsList for the tapped stage,
 * passing its position as indexStage. The anonymous adapter reads
 * MatchMGR.currentMatch.matchStages on every getCount and getView call, so the rows reflect the
 * list as it is when drawn. onActivityResult forces a redraw when the child screen returns.
 * onResume and onConfigurationChanged set the background by device type and orientation.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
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

public class ActivityScoresStagesList extends Activity
{	
	ListView allStages;
	@Override
	public void onResume() 
	{
		super.onResume();
		// Called directly, so the background matches the current orientation each time the screen
		// is shown, not only after a reported change.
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
		setContentView(R.layout.list);

		((MatchMGR)getApplication()).checkIfBootedFromMemory();				

		LinearLayout entireLayout = (LinearLayout) findViewById(R.id.entireLinearLayout);	
		TextView moreinfo = (TextView)findViewById(R.id.textmoreinfo);
	    entireLayout.removeView(moreinfo);	    
	    
	    
		((TextView)findViewById(R.id.textTitle)).setText("Stages");

		allStages = (ListView)findViewById(R.id.list);
		allStages.setCacheColorHint(Color.TRANSPARENT);
		allStages.setAdapter(new BaseAdapter() 
			{

				public int getCount() 
				{
					// Counted live from the match, so an empty stage list gives an empty list
					// view.
					return MatchMGR.currentMatch.matchStages.size();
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

					// Each call builds a fresh row tree and ignores convertView.
					LinearLayout overView = new LinearLayout(ActivityScoresStagesList.this);
					overView.setOrientation(LinearLayout.VERTICAL);

					RelativeLayout nameRow = new RelativeLayout(ActivityScoresStagesList.this);
					nameRow.setPadding(0, 15, 0, 15);
					nameRow.setClickable(true);

					TextView name = new TextView(ActivityScoresStagesList.this);
					RelativeLayout left = new RelativeLayout(ActivityScoresStagesList.this);
					RelativeLayout right = new RelativeLayout(ActivityScoresStagesList.this);

					// The position indexes matchStages directly, so the rows appear in the list's
					// order and the same index is sent on to the posse screen.
					name.setText(MatchMGR.currentMatch.matchStages.get(position)
							.stageName);
										
					name.setTextColor(MatchMGR.listTextColor);
					name.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

					ImageView rightArrow = new ImageView(ActivityScoresStagesList.this);
					rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_east));

					left.addView(name);
					right.addView(rightArrow);

					RelativeLayout.LayoutParams rightTemp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					// The height is in raw pixels, not scaled for screen density.
					params.height = 60;
					right.setGravity(Gravity.RIGHT);
					right.setLayoutParams(params);
					right.setPadding(0, 0, 15, 0);

					left.setGravity(Gravity.LEFT);
					left.setPadding(15, 0, 0, 0);

					nameRow.addView(left);
					nameRow.addView(right);

					overView.addView(nameRow);

					// nameRow is clickable, so it takes taps on its own area, and the overView
					// listener below handles the rest of the container. Both listeners open the
					// same screen with the same stage index.
					nameRow.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View arg0) 
						{
							Intent intent = new Intent(ActivityScoresStagesList.this,ActivityScoresSquadsList.class);
							intent.putExtra("indexStage",position);
							startActivityForResult(intent,0);
						}
					});

					overView.setOnClickListener(new View.OnClickListener() 
					{

						public void onClick(View v) 
						{
							Intent intent = new Intent(ActivityScoresStagesList.this,ActivityScoresSquadsList.class);
							intent.putExtra("indexStage",position);
							startActivityForResult(intent,0);
						}
					});

					return overView;
				}
			});
	}
    
    /**
     * Redraws the rows after the posse list returns, picking up any stage names or counts changed
     * in the meantime.
     */
    protected void onActivityResult (int requestCode,int resultCode,Intent data) 
    {
    	((BaseAdapter)allStages.getAdapter()).notifyDataSetChanged();
    }
}
