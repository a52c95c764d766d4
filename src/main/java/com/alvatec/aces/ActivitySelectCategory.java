/*
 * Shows the current match's categories as a tappable list and returns the chosen name to the
 * caller. Each tap sets result code 1 with a "category" extra and finishes the screen; leaving
 * without a tap sets no such result. onResume reapplies the background for the device type and
 * orientation.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivitySelectCategory extends Activity
{	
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
    }

	@Override
	public void onResume() 
	{
		super.onResume();
		// Applies the background on every resume, not only after a configuration change is
		// delivered.
		onConfigurationChanged(getResources().getConfiguration());   
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_category);

		((MatchMGR)getApplication()).checkIfBootedFromMemory();
		
		
		LinearLayout categoryList = (LinearLayout)findViewById(R.id.ageCategoriesList);

		for(int i = 0; i < MatchMGR.currentMatch.categories.size(); i++)
		{
			// A final copy of i for the click handler, which looks the name up again by this index
			// when the tap happens.
			final int j = i;
			
			TextView temp = new TextView(this);
			temp.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
			temp.setTextColor(Color.BLACK);
			temp.setBackgroundColor(Color.WHITE);
			temp.setText(MatchMGR.currentMatch.categories.get(i).name);
			temp.setPadding(10, 10, 0, 10);
			
			temp.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent();
					intent.putExtra("category", MatchMGR.currentMatch.categories.get(j).name);
					// The caller receives result code 1, and the "category" extra carries the name
					// string.
					setResult(1,intent);
					finish();		
				}
			});
			
			// Dividers go only between entries: with three categories, two 1-pixel lines are
			// added, one before the second entry and one before the third.
			if(i != 0)
			{
				View divider = new View(this);
				divider.setBackgroundColor(Color.BLACK);
				divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
				categoryList.addView(divider);
			}

			categoryList.addView(temp);			
		}

		categoryList.setBackgroundResource(R.layout.customshape);
	}
}
