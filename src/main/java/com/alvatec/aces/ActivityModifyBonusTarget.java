/*
 * Shows the stage's bonus targets from the shared ActivityModifyStage.workingBonusTargets, one row
 * per entry, between a header view and a footer button that appends a new target. Each row has a
 * label and a points button: a click adds a point and a long press sets it to 1. A long press on
 * the row stores its position and opens dialog 1, whose Yes button removes or flags that entry.
 * After each change to the list's size or flags, the adapter is notified so the rows are rebuilt
 * from the list.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Edits ActivityModifyStage.workingBonusTargets in place, so every add, delete and points change goes
 * straight into that shared list with no separate save step.
 */
public class ActivityModifyBonusTarget extends Activity {
	private static final String TAG = "Corwin";
	ListView list;
	BaseAdapter adapter;
	TextView title;
	/**
	 * Holds the row chosen by the last row long press. The delete dialog is built once and then
	 * reused, so its Yes handler reads this field when it is clicked instead of capturing a
	 * position.
	 */
	int bonusTargetPosition;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Tablets get a landscape or portrait background to match the new orientation. Every other
		// device type keeps the phone portrait background whatever the orientation.
		if (DeviceInfo.getDeviceType(getWindowManager()
				.getDefaultDisplay()) == DeviceInfo.device.tablet) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.findViewById(R.id.overall).setBackgroundResource(
						R.drawable.ipad_bkgd_lndscp);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.findViewById(R.id.overall).setBackgroundResource(
						R.drawable.ipad_bkgd_prt);
			}
		} else {
			this.findViewById(R.id.overall).setBackgroundResource(
					R.drawable.iphone_bkgd_prt);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		title = (TextView) findViewById(R.id.textTitle);
		title.setText("Bonus Targets");
		list = (ListView) findViewById(R.id.list);
		// The header takes list position 0, but getView still receives adapter positions, so those
		// positions index workingBonusTargets directly.
		list.addHeaderView(getLayoutInflater().inflate(
				R.layout.edit_bonus_targets_header, null));

		Button add = new Button(this);
		add.setText("Add Bonus Target");
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new target goes at the end of the list, so it shows as the last numbered
				// row, just above this button.
				ActivityModifyStage.workingBonusTargets.add(new BonusTarget());
				adapter.notifyDataSetChanged();
			}
		});
		list.addFooterView(add);

		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return ActivityModifyStage.workingBonusTargets.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				LinearLayout temp = (LinearLayout) getLayoutInflater().inflate(
						R.layout.edit_bonus_targets_item, null);
				TextView targetName = (TextView) temp.getChildAt(0);
				// Labels come from the adapter position rather than from the target, so position 0
				// shows Bonus Target 1.
				targetName.setText("Bonus Target " + (position + 1));
				if (ActivityModifyStage.workingBonusTargets.get(position).deleted) {
					targetName.setText("(DEL) " + targetName.getText());
					temp.setBackgroundColor(MatchMGR.deletedColor);
				}
				temp.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						bonusTargetPosition = position;
						showDialog(1);
						return false;
					}
				});

				final Button points = (Button) temp.getChildAt(1);
				points.setText(Integer.toString(ActivityModifyStage.workingBonusTargets
						.get(position).points));
				// long press resets the points to 1
				points.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						ActivityModifyStage.workingBonusTargets.get(position).points = 1;
						points.setText("1");
						return true;
					}
				});
				// Each click reads the current points from the list, adds one and writes the
				// result back, so 3 becomes 4. The button text is updated in place without
				// rebuilding the row.
				points.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int temp;
						temp = ActivityModifyStage.workingBonusTargets.get(position).points;
						temp++;
						ActivityModifyStage.workingBonusTargets.get(position).points = temp;
						points.setText(Integer.toString(temp));
					}
				});
				return temp;
			}
		};

		list.setAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog temp = null;

		// Only id 1 builds a dialog; any other id returns null.
		switch (id) {
		case (1):
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to delete this Bonus Target?")
					.setCancelable(false)
					.setTitle("Delete Bonus Target")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// While the match is being created the target is removed, so rows
									// below it are renumbered; otherwise it is only flagged, so the
									// hits stored by position stay on their own targets.
									if (MatchMGR.currentMatch.isMatchCreationMode())
										ActivityModifyStage.workingBonusTargets
												.remove(bonusTargetPosition);
									else
										ActivityModifyStage.workingBonusTargets.get(bonusTargetPosition).deleted = true;
									adapter.notifyDataSetChanged();
								}
							}).setNeutralButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			temp = builder.create();

		}
		return temp;
	}
}
