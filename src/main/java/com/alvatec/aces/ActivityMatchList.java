/*
 * Lists the saved matches from MatchMGR.allMatchNames as radio rows, with the current match
 * checked, followed by one extra "Add Match" row. A tap on another match runs the setNewDefault
 * task, which shows a progress dialog, pins the screen orientation and calls
 * MatchMGR.setNewDefault, then redraws the list and releases the orientation. A long press on a
 * match row gives Edit, which opens ActivityModifyMatch with the index, or Delete, which shows a
 * confirmation dialog whose id is the row position. The background image is chosen from the device
 * type and orientation whenever the configuration is applied.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

// Shows a list of the saved matches.
public class ActivityMatchList extends Activity {

	/**
	 * The adapter reads MatchMGR's lists directly, so any change there needs notifyDataSetChanged
	 * on this list.
	 */
	ListView allMatches; 
	/**
	 * Created on the UI thread in onCreate so the task can post view work back to it.
	 */
	Handler mHandler;
	
	/**
	 * Not cancelable, so the user waits until the switch completes.
	 */
	ProgressDialog loading;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The position equal to the name count is the Add Match row, which gets no menu.
		if (((AdapterView.AdapterContextMenuInfo) menuInfo).position == MatchMGR.allMatchNames.size())
			return; // the Add Match row has no match to edit or delete

		menu.add("Edit");
		menu.add("Delete");

	}

	/**
	 * Request code 0; the list is refreshed in onActivityResult when the editor returns.
	 */
	void editMatch(int index) {
		Intent in = new Intent(this, ActivityModifyMatch.class);
		in.putExtra("index", index);
		startActivityForResult(in, 0);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Any title other than Edit is treated as Delete, using the row position as the dialog id,
		// which onCreateDialog reads as a match index.
		if (item.getTitle().toString().equals("Edit"))
			editMatch(info.position);
		else
			showDialog(info.position);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		onConfigurationChanged(getResources().getConfiguration());
		MatchMGR.getDeviceCode(getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));

	}

	/**
	 * Also called directly from onCreate, onResume and the task's onPostExecute. On a tablet an
	 * orientation other than landscape or portrait leaves the background as it was, and a phone
	 * always gets the portrait image.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (DeviceInfo.getDeviceType(getWindowManager()
				.getDefaultDisplay()) == DeviceInfo.device.tablet) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				findViewById(R.id.overall).setBackgroundResource(
						R.drawable.ipad_bkgd_lndscp);
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				findViewById(R.id.overall).setBackgroundResource(
						R.drawable.ipad_bkgd_prt);
		} else {
			findViewById(R.id.overall).setBackgroundResource(
					R.drawable.iphone_bkgd_prt);
		}

		MatchMGR.getDeviceCode(getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));

	}

	// Populates the list with the available matches.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		((MatchMGR) this.getApplication()).checkIfBootedFromMemory(); // check if
																		// boot
																		// from
																		// memory
																		// for
																		// this
																		// activity
		mHandler = new Handler();
		
		loading = new ProgressDialog(this);
		loading.setMessage("Loading Match");
		loading.setCancelable(false);

		allMatches = (ListView) findViewById(R.id.list);
		registerForContextMenu(allMatches);
		allMatches.setCacheColorHint(Color.TRANSPARENT);
		allMatches.setAdapter(new BaseAdapter() {
			// Returns number of matches plus the "Add Match" row
			public int getCount() {
				// One row per match plus the Add Match row, so three matches give four rows, with
				// position 3 as Add Match.
				return MatchMGR.allMatchNames.size() + 1;
			}

			// Items and ids are not used; the context menu and dialogs work from the row position.
			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			// convertView is ignored, so a new row is built on every call.
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				ViewGroup v;
				if (position == MatchMGR.allMatchNames.size()) {
					LinearLayout baseLayout = new LinearLayout(
							ActivityMatchList.this);
					v = baseLayout;
					baseLayout.setPadding(10, 10, 10, 10);
					Button addMatchButton = new Button(ActivityMatchList.this);
					addMatchButton.setText("Add Match");
					addMatchButton.setTypeface(null, Typeface.BOLD);
					baseLayout.addView(addMatchButton);
					baseLayout.setGravity(Gravity.CENTER);
					addMatchButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// No index extra is sent, unlike editMatch.
									Intent in = new Intent(ActivityMatchList.this,ActivityModifyMatch.class);
									startActivityForResult(in, 0);
								}

							});
				} else {
					RelativeLayout baseLayout = new RelativeLayout(
							ActivityMatchList.this);
					v = baseLayout;
					baseLayout.setClickable(true);
					baseLayout
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Tapping the match that is already current does nothing.
									if (position != MatchMGR.currMatchIndex){
										new setNewDefault().execute(position);
									}
								}
							});
					baseLayout
							.setOnLongClickListener(new View.OnLongClickListener() {
								// Returning false leaves the long press unhandled here, so it goes
								// on to the list's context menu.
								public boolean onLongClick(View v) {
									return false;
								}
							});
					RadioButton radioButton = new RadioButton(
							ActivityMatchList.this);
					RelativeLayout leftSquare = new RelativeLayout(
							ActivityMatchList.this);
					RelativeLayout middleSquare = new RelativeLayout(
							ActivityMatchList.this);
					TextView matchName;

					// The radio is only an indicator; it is not clickable, so the row's own
					// listener gets the tap.
					if (position == MatchMGR.currMatchIndex)
						radioButton.setChecked(true);
					else
						radioButton.setChecked(false);
					radioButton.setClickable(false);

					matchName = new TextView(ActivityMatchList.this);
					matchName.setText(MatchMGR.allMatchNames.get(position));
					matchName.setGravity(Gravity.CENTER);
					matchName.setTextColor(MatchMGR.listTextColor);
					matchName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

					leftSquare.addView(radioButton);
					middleSquare.addView(matchName);

					RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp3.addRule(RelativeLayout.CENTER_IN_PARENT);

					middleSquare.setGravity(Gravity.CENTER);
					middleSquare.setLayoutParams(lp3);

					RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp5.addRule(RelativeLayout.CENTER_VERTICAL);

					leftSquare.setGravity(Gravity.LEFT);
					baseLayout.addView(leftSquare);
					baseLayout.addView(middleSquare);
				}
				return v;
			}
		});
		onConfigurationChanged(getResources().getConfiguration());

	}

	/**
	 * The progress dialog and the orientation lock are posted to the UI thread, while
	 * MatchMGR.setNewDefault runs on the background thread. The orientation is pinned to the
	 * current one so a rotation does not recreate the activity while the match loads.
	 */
	private class setNewDefault extends AsyncTask<Integer,Void,Void>{
		@Override
		protected Void doInBackground(final Integer... args) {
			mHandler.post(
				new Runnable() {
				public void run() {
					loading.show();
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						ActivityMatchList.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						ActivityMatchList.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						
				}});
			((MatchMGR) ActivityMatchList.this.getApplication())
			.setNewDefault(args[0]);
			return null;
		}
		/**
		 * Reapplies the background, redraws the rows so the radio moves to the new current match,
		 * and dismisses the progress dialog. Exceptions are swallowed, and the orientation is
		 * released either way.
		 */
		protected void onPostExecute(Void result) {
			mHandler.post(new Runnable(){
				public void run(){
					try {
						onConfigurationChanged(getResources().getConfiguration());
						((BaseAdapter)allMatches.getAdapter()).notifyDataSetChanged();
						loading.dismiss();
					} catch (Exception e){
						
					}
			         ActivityMatchList.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
		   });
		}
	}
	// Processes an intent.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((BaseAdapter) allMatches.getAdapter()).notifyDataSetChanged();
	}

	// Prepares the dialog every time it is shown.
	protected void onPrepareDialog(int id, Dialog dialog) {
		// A managed dialog is reused by id, so the message is rebuilt each time. For example,
		// after match 0 is deleted, id 0 now names the match that moved into slot 0.
		if (id < MatchMGR.allMatchIDs.size())
			((AlertDialog) dialog).setMessage(
					"Are you sure you want to delete the match: \""
							+ MatchMGR.allMatchNames.get(id) + "\"?");
	}

	// Shows a confirmation dialog for match deletion.
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// Ids below the match count are delete confirmations, and any other id gives no dialog.
		if (id < MatchMGR.allMatchIDs.size()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(
					"Are you sure you want to delete the match: \""
							+ MatchMGR.allMatchNames.get(id) + "\"?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								// Deletes by list position, then redraws so the row disappears.
								public void onClick(DialogInterface dialog,
										int which) {
									((MatchMGR) ActivityMatchList.this
											.getApplication()).deleteMatch(id);
									((BaseAdapter) allMatches.getAdapter())
											.notifyDataSetChanged();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// No closes the dialog without deleting.
									dialog.cancel();
								}
							});
			dialog = builder.create();
		} else
			dialog = null;
		return dialog;
	}

}
