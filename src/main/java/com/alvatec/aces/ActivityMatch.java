/*
 * Shows the main menu for the match held in MatchMGR.currentMatch, with rows that open score
 * entry, shooter editing, stage building and results, plus a button to change matches. When the
 * match is secure and masterUnlocked is false, the shooter, stage and results rows are greyed out
 * and a tap on one opens a password dialog instead of the screen. A correct password either opens
 * that one screen or, from the lock button, sets masterUnlocked and saves the match preferences.
 * resetButtonColor repaints the rows and the lock button from that shared state, and it runs on
 * every resume and after every lock change. The back key asks for confirmation before finishing.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivityMatch extends Activity {
	/**
	 * Looked up again on every resume rather than once in onCreate.
	 */
	TextView matchName;

	// When the view loads.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.match);
		((MatchMGR) this.getApplication()).checkIfBootedFromMemory(); // check if
																		// boot
																		// from
																		// memory
																		// for
																		// this
																		// activity
		final LinearLayout list = (LinearLayout) findViewById(R.id.list);

		// Puts a one-pixel black divider after each of the first four children; the index i*2+1
		// counts the dividers already added, so i=0 goes at 1, and i=1 goes at 3, right after the
		// original second child, which is now at index 2. The layout must hold at least four
		// children, or the last insert at index 7 is past the end.
		for (int i = 0; i < 4; i++) {
			View v = new View(this);
			v.setBackgroundColor(Color.BLACK);
			v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
			list.addView(v, i * 2 + 1);
		}

		RelativeLayout enterScores = (RelativeLayout) findViewById(R.id.enterScores);
		enterScores.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The highlight stays until resetButtonColor runs in onResume when the user comes
				// back.
				v.setBackgroundColor(MatchMGR.ONTOUCHCOLOR);
				startActivity(new Intent(ActivityMatch.this, ActivityScoresStagesList.class));

			}
		});

		RelativeLayout editShooters = (RelativeLayout) findViewById(R.id.editSHOOTERS);
		editShooters.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A locked secure match sends the tap to the password dialog with propID 1, which
				// on success opens the same screen without unlocking master mode.
				if (MatchMGR.currentMatch.secure
						&& (!MatchMGR.currentMatch.masterUnlocked))
					ActivityMatch.this.showModeSwitchDialog(1);
				else {
					v.setBackgroundColor(MatchMGR.ONTOUCHCOLOR);
					ActivityMatch.this.startActivity(new Intent(
							ActivityMatch.this, ActivityShooterList.class));
				}

			}
		});

		RelativeLayout buildStages = (RelativeLayout) findViewById(R.id.buildStages);
		buildStages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MatchMGR.currentMatch.secure
						&& (!MatchMGR.currentMatch.masterUnlocked))
					ActivityMatch.this.showModeSwitchDialog(2);
				else {
					v.setBackgroundColor(MatchMGR.ONTOUCHCOLOR);
					ActivityMatch.this.startActivity(new Intent(
							ActivityMatch.this, ActivityStageList.class));
				}

			}
		});

		RelativeLayout viewResults = (RelativeLayout) findViewById(R.id.viewResults);
		viewResults.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MatchMGR.currentMatch.secure
						&& (!MatchMGR.currentMatch.masterUnlocked))
					ActivityMatch.this.showModeSwitchDialog(3);
				else {
					v.setBackgroundColor(MatchMGR.ONTOUCHCOLOR);
					ActivityMatch.this.startActivity(new Intent(
							ActivityMatch.this, ActivityResultsList.class));
				}

			}
		});

		// Changing matches is never gated by the lock.
		Button changeMatches = (Button) findViewById(R.id.changeMatches);
		changeMatches.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityMatch.this.startActivity(new Intent(
						ActivityMatch.this, ActivityMatchList.class));
			}
		});

		// Any exception here, such as a missing view, is swallowed so the rest of the menu still
		// loads; a long press shows the changelog dialog, id 27.
		try {
			TextView tv = (TextView) findViewById(R.id.version);
			tv.setText("Version: " + MatchMGR.versionInfo);
			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDialog(27);
					return true;
				}
			});
		} catch (Exception e) {
			// do nothing on error
		}

		// The lock control appears only for secure matches.
		final LinearLayout lockView = (LinearLayout) findViewById(R.id.lockView);
		if (MatchMGR.currentMatch.secure) {
			lockView.setVisibility(View.VISIBLE);
			final ImageButton lockButton = (ImageButton) findViewById(R.id.lockButton);
			if (MatchMGR.currentMatch.masterUnlocked)
				lockButton.setBackgroundResource(R.drawable.unlock);
			else
				lockButton.setBackgroundResource(R.drawable.lock);

			lockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping while unlocked relocks at once with no password and saves the state,
					// while tapping when locked asks for the password with propID -1.
					if (MatchMGR.currentMatch.masterUnlocked){
						MatchMGR.currentMatch.masterUnlocked = false;
						resetButtonColor();
						ImageButton lockButton = (ImageButton) findViewById(R.id.lockButton);
						lockButton.setBackgroundResource(R.drawable.lock);
						MatchMGR.currentMatch.writeMatchPrefAtomic();
					} else
						ActivityMatch.this.showModeSwitchDialog(-1);
				}
			});

		} else {
			lockView.setVisibility(View.GONE);
		}

	}

	// When the view resumes.
	@Override
	public void onResume() {
		super.onResume();
		// Clears any touch highlight left by a row tap and reapplies the locked or unlocked
		// colours.
		resetButtonColor();

		matchName = (TextView) findViewById(R.id.match_name);
		// Read on each resume so the title follows whatever MatchMGR.currentMatch holds now.
		matchName.setText(MatchMGR.currentMatch.matchName);
		matchName.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDialog(27);
				return true;
			}
		});

		// Hands the two labels to MatchMGR.getDeviceCode to fill in the sync code and SSID.
		MatchMGR.getDeviceCode(getApplicationContext(),
				(TextView) findViewById(R.id.deviceSyncCode),
				(TextView) findViewById(R.id.deviceSSID));

	}

	/**
	 * Managed dialogs: id 3 is the exit confirmation, id 27 the changelog, and any other id gives
	 * null, so showDialog with another id gets no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exit Confirmation")
					.setCancelable(true)
					.setMessage("Are you sure that you'd like to exit ACES?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									// Finishing this menu is how the user leaves the app from
									// here.
									finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
		} else if (id == 27) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("ChangeLog (V 1.0.2)")
					.setCancelable(true)
					.setMessage("* Bug fix for results being 999.99 for Walk-On Shooters.")
					.setNeutralButton("Okay",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
		} else
			dialog = null;
		return dialog;
	}

	/**
	 * In both branches score entry keeps ONRESETCOLOR, and the other three rows turn DISABLEDCOLOR
	 * only when the match is secure and still locked. The lock icon and its click listener are
	 * also set again here, replacing the ones set in onCreate.
	 */
	public void resetButtonColor() {
		RelativeLayout enterScores = (RelativeLayout) findViewById(R.id.enterScores);
		RelativeLayout editShooters = (RelativeLayout) findViewById(R.id.editSHOOTERS);
		RelativeLayout buildStages = (RelativeLayout) findViewById(R.id.buildStages);
		RelativeLayout viewResults = (RelativeLayout) findViewById(R.id.viewResults);
		
		if (!MatchMGR.currentMatch.secure
				|| MatchMGR.currentMatch.masterUnlocked) {
			enterScores.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			editShooters.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			buildStages.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			viewResults.setBackgroundColor(MatchMGR.ONRESETCOLOR);
		} else {
			// score entry stays available while locked
			enterScores.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			editShooters.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
			buildStages.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
			viewResults.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
		}

		final LinearLayout lockView = (LinearLayout) findViewById(R.id.lockView);
		if (MatchMGR.currentMatch.secure) {
			lockView.setVisibility(View.VISIBLE);
			final ImageButton lockButton = (ImageButton) findViewById(R.id.lockButton);
			if (MatchMGR.currentMatch.masterUnlocked)
				lockButton.setBackgroundResource(R.drawable.unlock);
			else
				lockButton.setBackgroundResource(R.drawable.lock);

			lockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MatchMGR.currentMatch.masterUnlocked){
						MatchMGR.currentMatch.masterUnlocked = false;
						// This runs before the icon is set to lock, and it has already painted the
						// icon from the new false state.
						resetButtonColor();
						ImageButton lockButton = (ImageButton) findViewById(R.id.lockButton);
						lockButton.setBackgroundResource(R.drawable.lock);
						MatchMGR.currentMatch.writeMatchPrefAtomic();
					} else
						ActivityMatch.this.showModeSwitchDialog(-1);
				}
			});

		} else {
			lockView.setVisibility(View.GONE);
		}

		
	}

	/**
	 * The back key is always consumed and opens the exit dialog, while other keys get the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rv = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			showDialog(3);
		else
			rv = super.onKeyDown(keyCode, event);
		return rv;
	}

	/**
	 * propID -1 comes from the lock button and unlocks until relocked, while 1, 2 and 3 open the
	 * shooter, stage or results screen once. On success any other value does nothing.
	 */
	private void showModeSwitchDialog(final int propID) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Unlock Master Mode");
		String addMessage = ""; 
		if (propID == -1)
			addMessage = "This will enable all features until Master Mode is turned back off.";
		else
			addMessage = "This will enable all features for this action only.";
		alert.setMessage(addMessage);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The typed text is joined with the match ID and passed through MatchMGR.md5, then
				// compared with signalHash; on a mismatch the dialog just closes and nothing
				// happens.
				String value = input.getText().toString();
				value = MatchMGR.md5(value + MatchMGR.currentMatch.matchID);
				if (value.equals(MatchMGR.currentMatch.signalHash)) {
					// Only -1 changes masterUnlocked and writes the preferences, so the one-shot
					// cases leave the match locked.
					if (propID == -1) {
						// Logs the state from before the unlock.
						Log.d("Aces",
								MatchMGR.currentMatch.masterUnlocked ? "yes"
										: "no");
						MatchMGR.currentMatch.masterUnlocked = true;
						ImageButton lockButton = (ImageButton) findViewById(R.id.lockButton);
						lockButton
								.setBackgroundResource(R.drawable.unlock);
						resetButtonColor();
						MatchMGR.currentMatch.writeMatchPrefAtomic();
					} else if (propID == 1)
						ActivityMatch.this.startActivity(new Intent(
								ActivityMatch.this, ActivityShooterList.class));
					else if (propID == 2)
						ActivityMatch.this.startActivity(new Intent(
								ActivityMatch.this, ActivityStageList.class));
					else if (propID == 3)
						ActivityMatch.this.startActivity(new Intent(
								ActivityMatch.this, ActivityResultsList.class));
				}

			}
		});

		// Cancel only closes the dialog.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		alert.show();
	}
}
