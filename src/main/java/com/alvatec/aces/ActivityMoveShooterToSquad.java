/*
 * Collects, once in onCreate, every non-deleted shooter whose posse differs from the requested one
 * and shows them in a list. Each row is a new TextView with the alias and current posse. A tap
 * changes that shooter's posse, stamps the change time, writes the match definition and closes the
 * screen.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the match's shooters who are not in the posse given by the extra "squad"; tapping one
 * moves that shooter into it.
 */
public class ActivityMoveShooterToSquad extends Activity
{
	/**
	 * Target posse from the "squad" extra, 0 when absent.
	 */
	int squad;
	/**
	 * Snapshot taken once in onCreate; the list does not refresh while open.
	 */
	ArrayList<Shooter> others = new ArrayList<Shooter>();

	@Override
	public void onResume() 
	{
		super.onResume();
		onConfigurationChanged(getResources().getConfiguration());   
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Tablets always get the landscape background, whatever the orientation.
		if (DeviceInfo.getDeviceType(this.getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet)
			findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
		else
			findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);  
		MatchMGR.getDeviceCode(this.getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		((MatchMGR)getApplication()).checkIfBootedFromMemory();
		squad = getIntent().getIntExtra("squad", 0);
		for (Shooter s : MatchMGR.currentMatch.nonDeletedShooters())
			if (s.posse != squad)
				others.add(s);

		LinearLayout entireLayout = (LinearLayout) findViewById(R.id.entireLinearLayout);
		// The shared list layout's extra info text is removed for this screen.
		entireLayout.removeView(findViewById(R.id.textmoreinfo));
		((TextView)findViewById(R.id.textTitle)).setText("Move Shooter to Posse " + squad);

		ListView list = (ListView)findViewById(R.id.list);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setAdapter(new BaseAdapter() 
		{
			public int getCount() 
			{
				return others.size();
			}

			public Object getItem(int position) 
			{
				return null;
			}

			public long getItemId(int position) 
			{
				return 0;
			}

			// convertView is never reused; every call builds a new row.
			public View getView(final int position, View convertView, ViewGroup parent) 
			{
				TextView name = new TextView(ActivityMoveShooterToSquad.this);
				name.setText(others.get(position).alias + " (Posse " + others.get(position).posse + ")");
				name.setTextColor(MatchMGR.listTextColor);
				name.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				name.setPadding(15, 15, 0, 15);
				name.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// The timestamp lets a sync merge carry the new posse.
						others.get(position).posse = squad;
						others.get(position).posseModified = MatchMGR.getCurrentTimeGMT();
						// The match is written before finish, so the move is stored when the
						// screen closes.
						MatchMGR.currentMatch.writeMatchDefAtomic();
						finish();
					}
				});
				return name;
			}
		});
	}
}
