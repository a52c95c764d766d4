/*
 * Runs the settings and data-exchange screen for the current match. Its buttons import .ace, .zip
 * and .csv files through a file picker, export the match as a zipped .ace archive, as two SASS CSV
 * files or as a Roundup CSV, and toggle sound and music preferences. The three export buttons
 * share one "Save to SD Card / Share" list dialog, and its id (9, 27 or 37) picks which save or
 * email method runs; the email methods save first and then pass the written files to a share
 * chooser. When the match is secure and master mode is locked, each import and export button opens
 * a password prompt instead, and resetButtonColor greys those buttons. The screen keeps no match
 * state of its own; it reads and changes the static MatchMGR.currentMatch.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class ActivitySync extends Activity {
	/**
	 * Both file names are appended to MatchMGR.ExResultsFileDir, and saveResults and emailResults
	 * build their paths from these same fields, so a rename here reaches both.
	 */
	static String shootersExport = "/acesShootersExport.csv";
	static String scoresExport = "/acesScoresExport.csv";
	/**
	 * Labels of the export list dialog; onCreateDialog treats position 0 as save and position 1 as
	 * share, so their order matters.
	 */
	final String items[] = { "Save to SD Card", "Share" };

	// Logs messages broadcast on a version mismatch
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs the extra; a versionMismatch broadcast changes nothing on this screen.
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
		}
	};
	

	/**
	 * Sharing depends on a fresh save, so the chooser opens only when saveResults returns true; on
	 * failure saveResults has already shown error dialog 11.
	 */
	void emailResults() {
		if (saveResults()) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					"Copy the attached files to C:\\cowboyextracts to make them available for import into SASS Premier Scoring System.");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SASS Premier Export");
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// These URIs point at the two CSV files that saveResults has just written, and both
			// are attached to one ACTION_SEND_MULTIPLE intent.
			uris.add(Uri.fromFile(new File("/" + MatchMGR.ExResultsFileDir + shootersExport)));
			uris.add(Uri.fromFile(new File("/" + MatchMGR.ExResultsFileDir + scoresExport)));
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			emailIntent.setType("application/html");
			startActivity(Intent.createChooser(emailIntent, "Share SASS Export Using..."));
		}
	}

	/**
	 * Writes the shooters CSV and then the scores CSV, in that order, in one try block, so any
	 * exception in either file shows dialog 11 and returns false. Only a run that finishes both
	 * files clears match creation mode and shows success dialog 14.
	 */
	boolean saveResults() {
		boolean result = false;
		CSVWriter writer = null;
		try {
			writer = new CSVWriter(new FileWriter(MatchMGR.ExResultsFileDir
					+ shootersExport));
			// Splitting on '#' gives the 12 column names; each data row is sized from the same
			// split, so adding a column means changing the header and the index assignments
			// together.
			String header = "SASS_number#ALIAS#First_Name#Last_name#Posse#E-MAIL#PHONE#STATE#Sex#Description#Class#MatchDQ";
			String[] entries = header.split("#");
			writer.writeNext(entries);
			for (int i = 0; i < MatchMGR.currentMatch.allShooters().size(); i++) {
				// Every cell is set to "" first, so a column left unassigned is written empty
				// rather than null.
				entries = new String[header.split("#").length];
				for (int j = 0; j < entries.length; j++) {
					entries[j] = "";
				}
				entries[0] = MatchMGR.currentMatch.allShooters().get(i).sassNumber;
				entries[1] = MatchMGR.currentMatch.allShooters().get(i).alias;
				entries[2] = MatchMGR.currentMatch.allShooters().get(i).firstName;
				entries[3] = MatchMGR.currentMatch.allShooters().get(i).lastName;
				// Posse is numeric on the shooter and written as text; for example, posse 3
				// becomes "3".
				entries[4] = Integer.toString(MatchMGR.currentMatch.allShooters().get(i).posse);
				entries[5] = MatchMGR.currentMatch.allShooters().get(i).email;
				entries[6] = MatchMGR.currentMatch.allShooters().get(i).phone;
				entries[7] = MatchMGR.currentMatch.allShooters().get(i).state;
				// Sex is derived from the lady flag: true writes "F" and false writes "M".
				entries[8] = (MatchMGR.currentMatch.allShooters().get(i).lady) ? "F" : "M";
				entries[9] = MatchMGR.currentMatch.allShooters().get(i).category;
				// Column 10 holds the category abbreviation looked up for this match, while column
				// 9 holds the full category string.
				entries[10] = MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch,
						MatchMGR.currentMatch.allShooters().get(i).category);
				// The match-DQ flag is looked up by the shooter's calculated UUID and written as
				// "1" or "0".
				entries[11] = MatchMGR.isMDQCurrentMatch(MatchMGR.currentMatch.allShooters().get(i).calculateShooterUUID())?"1":"0";
				writer.writeNext(entries);
			}
			writer.close();

			// The same writer variable is reused, so the catch block below closes whichever file
			// was open when the failure happened.
			writer = new CSVWriter(new FileWriter(MatchMGR.ExResultsFileDir + scoresExport));
			header = "StageNum#SASSNum#Posse#Class#Time#Misses#Procedurals#minorSafeties#SpiritOfGames#BonusHits#StageDQ#DNF#MatchDQ";
			entries = header.split("#");
			writer.writeNext(entries);
			// Writes one row per stage score. StageNum is the 1-based stage position, so the score
			// list of matchStages index 0 produces rows with StageNum "1".
			for (int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++) {
				for (int j = 0; j < MatchMGR.currentMatch.matchStages.get(i).stageScores.size(); j++) {
					// A score is matched to its shooter through shooterID; a score with no
					// matching shooter produces no row.
					Shooter temp = MatchMGR.shooterForId(MatchMGR.currentMatch,
							MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).shooterID);
					StageScore score = MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j);
					if (temp != null) {
						entries = new String[header.split("#").length];
						entries[0] = Integer.toString(i + 1);
						entries[1] = temp.sassNumber;
						entries[2] = Integer.toString(temp.posse);
						entries[3] = MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, temp.category);
						// The raw time uses Double.toString, so 23.5 seconds is written as "23.5".
						entries[4] = Double.toString(score.rawTime);
						entries[5] = Integer.toString(score.misses);
						entries[6] = Integer.toString(score.procedurals);
						entries[7] = Integer.toString(score.minorSafeties);
						// Boolean score flags are written as "1" or "0" to match the numeric
						// columns around them.
						entries[8] = (score.spiritOfGame) ? "1" : "0";
						entries[9] = Integer.toString(score.numBons);
						entries[10] = (score.stagedq) ? "1" : "0";
						entries[11] = (score.dnf) ? "1" : "0";
						entries[12] = MatchMGR.isMDQCurrentMatch(temp.generatedID)?"1":"0";
						writer.writeNext(entries);
					}
				}
			}
			writer.close();

			// This point is reached only after both files are closed, so creation mode is turned
			// off only for a complete export.
			Match.setMatchCreationMode(false, MatchMGR.currentMatch.matchID);
			showDialog(14);
			result = true;

		}
		// YIKES! Something went wrong!
		catch (Exception e) {
			// Closes the file that was open when the failure happened; an exception from closing
			// is ignored so the error dialog still appears.
			try {
				writer.close();
			} catch (Exception closing) {
			}
			showDialog(11);
		}
		return result;
	}

	/**
	 * RoundupExport builds the file. If aggregation fails, error dialog 11 appears and nothing is
	 * shared; otherwise a single-file ACTION_SEND chooser opens with the match name in the
	 * subject.
	 */
	boolean emailRoundup() {
		RoundupExport re = new RoundupExport();
		if (!re.aggregateFileContent()) {
			showDialog(11);
			return false;
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Roundup Export - "
				+ MatchMGR.currentMatch.matchName);
		emailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File("/sdcard/Aces/ACES_To_Roundup.csv")));
		emailIntent.setType("application/html");
		startActivity(Intent.createChooser(emailIntent, "Share Roundup Export Using..."));
		return true;
	}
	
	/**
	 * Runs the same aggregation as emailRoundup; on success it clears match creation mode and
	 * shows dialog 15, which names the fixed output path.
	 */
	boolean saveRoundup() {
		RoundupExport re = new RoundupExport();
		if (!re.aggregateFileContent()) {
			showDialog(11);
			return false;
		}

		Match.setMatchCreationMode(false, MatchMGR.currentMatch.matchID);
		showDialog(15);
		return true;
	}

	/**
	 * Saves without the success dialog, turns a failed save into an exception so that the share
	 * step is skipped, and returns true only once the chooser has been launched.
	 */
	boolean emailACE() {

		boolean result = false;
		try {
			if (!saveACE(false)) {
				throw new Exception("SaveFailed");
			}
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Match Export File");
			// The attached path must match the archive name that saveACE passes to ZipUtil.zipDir:
			// the match name followed by "Export.ace" in ExACEExportFilesDir.
			emailIntent.putExtra(
					Intent.EXTRA_STREAM,
					Uri.fromFile(new File("/" + MatchMGR.ExACEExportFilesDir + "/"
							+ MatchMGR.currentMatch.matchName + "Export.ace")));
			emailIntent.setType("application/html");

			startActivity(Intent.createChooser(emailIntent, "Share Match Using..."));
			// saveACE already cleared creation mode on success; this call repeats that after the
			// chooser opens.
			Match.setMatchCreationMode(false, MatchMGR.currentMatch.matchID);
			result = true;
		} catch (Exception ex) {
			// a failed save has already shown its own error dialog
		}
		return result;
	}

	/**
	 * Copies the match files into a staging folder, zips that folder into "<matchName>Export.ace"
	 * and returns true only when the zip succeeds. The three branches give dialog 10 for a failed
	 * definition copy, dialog 11 for a failed scores copy, and otherwise attempt the zip.
	 */
	boolean saveACE(boolean showToast) {
		boolean result = false;

		// mkdirs makes sure the staging folder exists, and the folder is then emptied so that
		// files from an earlier export cannot end up in this archive.
		new File(MatchMGR.ExACEExportFilesDir + "/" + "CurrentMatchExport/").mkdirs();

		FileUtils.deleteAllFilesInDirectory(MatchMGR.ExACEExportFilesDir + "/"
				+ "CurrentMatchExport/");

		// match_def.json is required. match_scores.json is optional: the copy is attempted only
		// when the file exists, so a match with no scores still exports.
		if (!FileUtils.copyFile(MatchMGR.MatchesFilesDir + MatchMGR.currentMatch.matchID
				+ "/match_def.json", MatchMGR.ExACEExportFilesDir + "/" + "CurrentMatchExport/"
				+ "match_def.json")) {
			showDialog(10);
		} else if (new File(MatchMGR.MatchesFilesDir + MatchMGR.currentMatch.matchID
				+ "/match_scores.json").exists()
				&& !FileUtils.copyFile(MatchMGR.MatchesFilesDir + MatchMGR.currentMatch.matchID
						+ "/match_scores.json", MatchMGR.ExACEExportFilesDir + "/"
						+ "CurrentMatchExport/" + "match_scores.json")) {
			showDialog(11);
		} else {
			try {
				ZipUtil.zipDir(MatchMGR.ExACEExportFilesDir + "/" + "CurrentMatchExport",
						MatchMGR.ExACEExportFilesDir, MatchMGR.currentMatch.matchName + "Export.ace");
			} catch (Exception ex) {
				// A zip failure shows dialog 12 and returns false before creation mode is changed.
				showDialog(12);
				return result;
			}
			// The email flow passes false, so only a direct save shows the location dialog 13.
			if (showToast) {
				showDialog(13);
			}
			Match.setMatchCreationMode(false, MatchMGR.currentMatch.matchID);
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync);

		((MatchMGR) getApplication()).checkIfBootedFromMemory();
		
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// activity.
		LocalBroadcastManager.getInstance(this)
		.registerReceiver(mMessageReceiver,
				new IntentFilter("versionMismatch"));

		LinearLayout exportMatchList = (LinearLayout) findViewById(R.id.exportMatchList);
		// The loop runs once with i = 0 and inserts a single 1-pixel black divider at child index
		// 1 (i * 2 + 1) of the export list.
		for (int i = 0; i < 1; i++) {
			View tempView = new View(this);
			tempView.setBackgroundColor(Color.BLACK);
			tempView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
			exportMatchList.addView(tempView, i * 2 + 1);
		}

		ToggleButton myToggleButton = (ToggleButton) findViewById(R.id.soundEffectsButton);
		// Each toggle's initial state comes from the shared preferences file and defaults to off
		// when the key has never been saved.
		SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
		myToggleButton.setChecked(settings.getBoolean("soundEffects", false));
		myToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every change is committed right away, so the setting persists even if the screen
				// is left without another save.
				SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("soundEffects", isChecked);
				editor.commit();
			}
		});

		myToggleButton = (ToggleButton) findViewById(R.id.musicButton);
		settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
		myToggleButton.setChecked(settings.getBoolean("music", false));
		myToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("music", isChecked);
				editor.commit();
			}
		});

		View newPage = findViewById(R.id.support);
		newPage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://www.support-site.example/information/";
				// Opens the support page through whichever app handles ACTION_VIEW for the URL.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		// Artwork opens without the master-mode check that the import and export buttons apply.
		findViewById(R.id.artwork).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ActivitySync.this, ActivityArtwork.class));
			}
		});
		
		TextView textButton = (TextView) findViewById(R.id.importace);
		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same gate is repeated on each import and export button: a secure match with
				// master mode locked gets the unlock prompt in place of the action.
				if (MatchMGR.currentMatch.secure && !MatchMGR.currentMatch.masterUnlocked) {
					
					showModeSwitchDialog(-1);

				} else {
					Intent intent = new Intent(ActivitySync.this, ActivityFileDialog.class);
					// The picker receives the extension filter, its start folder and the selection
					// mode; request code 1 tells onActivityResult to start the .ace import.
					intent.putExtra("file", ".ace");
					intent.putExtra("START_PATH", "/sdcard");
					intent.putExtra("SELECTION_MODE", 1);
					startActivityForResult(intent, 1);
				}
			}
		});

		textButton = (TextView) findViewById(R.id.emailpsc);
		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (MatchMGR.currentMatch.secure && !MatchMGR.currentMatch.masterUnlocked) {
					showModeSwitchDialog(-1);
				} else {
					showDialog(9);
				}
			}
		});

		textButton = (TextView) findViewById(R.id.otherDevices);
		textButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Manual device sync opens with no master-mode check.
				startActivity(new Intent(ActivitySync.this, ActivityManualDeviceSync.class));
			}
		});

		textButton = (TextView) findViewById(R.id.importReg);
		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MatchMGR.currentMatch.secure && !MatchMGR.currentMatch.masterUnlocked) {
					showModeSwitchDialog(-1);
				} else {
					Intent intent = new Intent(ActivitySync.this, ActivityFileDialog.class);
					intent.putExtra("file", ".zip");
					intent.putExtra("START_PATH", "/sdcard");
					intent.putExtra("SELECTION_MODE", 1);
					// Request code 2 routes the chosen .zip to the registration import.
					startActivityForResult(intent, 2);
				}
			}
		});

		textButton = (TextView) findViewById(R.id.exportResults);
		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MatchMGR.currentMatch.secure && !MatchMGR.currentMatch.masterUnlocked) {
					showModeSwitchDialog(-1);
				} else {
					showDialog(27);
				}
			}
		});

		textButton = (TextView) findViewById(R.id.roundupImport);
		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MatchMGR.currentMatch.secure && !MatchMGR.currentMatch.masterUnlocked) {
					showModeSwitchDialog(-1);
				} else {
					Intent intent = new Intent(ActivitySync.this, ActivityFileDialog.class);
					intent.putExtra("file", ".csv");
					intent.putExtra("START_PATH", "/sdcard");
					intent.putExtra("SELECTION_MODE", 1);
					// Request code 3 routes the chosen .csv to the Roundup import.
					startActivityForResult(intent, 3);
				}
			}
		});

		textButton = (TextView) findViewById(R.id.roundupExport);
		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MatchMGR.currentMatch.secure && !MatchMGR.currentMatch.masterUnlocked) {
					showModeSwitchDialog(-1);
				} else {
					showDialog(37);
				}
			}
		});

		// Applies the orientation background and device code at creation, since
		// onConfigurationChanged is otherwise called only when the configuration changes.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * On each return to this screen, the background and device code are refreshed and the button
	 * colours are set again from the current master-mode state.
	 */
	public void onResume() {
		super.onResume();
		onConfigurationChanged(getResources().getConfiguration());
		MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode),
				(TextView) findViewById(R.id.deviceSSID));
		resetButtonColor();
	}

	/**
	 * Colours the six gated buttons as a group: DISABLEDCOLOR while the match is secure and
	 * locked, ONRESETCOLOR otherwise. It uses the same condition as the click handlers, so colour
	 * and behaviour stay consistent.
	 */
	public void resetButtonColor() {
		TextView importace = ((TextView) findViewById(R.id.importace));
		TextView emailpsc = (TextView) findViewById(R.id.emailpsc);
		TextView importReg = (TextView) findViewById(R.id.importReg);
		TextView exportResults = (TextView) findViewById(R.id.exportResults);
		TextView roundupImport = (TextView) findViewById(R.id.roundupImport);
		TextView roundupExport = (TextView) findViewById(R.id.roundupExport);

		if (MatchMGR.currentMatch.secure && !MatchMGR.currentMatch.masterUnlocked) {
			importace.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
			emailpsc.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
			importReg.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
			exportResults.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
			roundupImport.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
			roundupExport.setBackgroundColor(MatchMGR.DISABLEDCOLOR);
		} else {
			importace.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			emailpsc.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			importReg.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			exportResults.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			roundupImport.setBackgroundColor(MatchMGR.ONRESETCOLOR);
			roundupExport.setBackgroundColor(MatchMGR.ONRESETCOLOR);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablets get a separate landscape or portrait background; every other device type gets
		// the portrait phone background in either orientation.
		if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
			}
		} else {
			findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
		}

		MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode),
				(TextView) findViewById(R.id.deviceSSID));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns the chosen path under RESULT_PATH; when no path comes back, nothing
		// is started.
		String filepath = data.getStringExtra("RESULT_PATH");
		if (filepath != null) {

			if (requestCode == 1) {
				Intent intent = new Intent(this, ActivityImportAce.class);
				intent.putExtra("filePath", filepath);
				startActivity(intent);
				// Only the .ace import finishes this screen; the registration and Roundup imports
				// leave it on the back stack.
				finish();
			}
			if (requestCode == 2) {
				Intent intent = new Intent(this, ActivityImportCDTom.class);
				intent.putExtra("file", filepath);
				startActivity(intent);
			}
			
			if(requestCode == 3) {
				Intent intent = new Intent(this, ActivityRoundupImport.class);
				intent.putExtra("file", filepath);
				startActivity(intent);
			}
		}
	}

	/**
	 * Back opens the exit confirmation dialog and reports the key as handled; every other key goes
	 * to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(1);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Builds the managed dialogs that showDialog requests by id. The activity creates each id once
	 * and reuses it after that, which is why the export dialog reads id when an item is clicked.
	 * Any unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exit Confirmation")
					.setCancelable(true)
					.setMessage("Are you sure that you'd like to exit ACES?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Finishes only this activity after dismissing the dialog; "No" just
							// closes the dialog.
							ActivitySync.this.finish();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
		}
		else if (id == 9 || id == 27 || id == 37) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Export Options");
			// One list dialog serves all three exports: id 9 handles the .ace archive, 27 the SASS
			// CSV files and 37 the Roundup CSV, and the chosen item decides between saving and
			// sharing.
			ab.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int choice) {
					if (choice == 0) {
						if (id == 9) {
							saveACE(true);
						} else if (id == 27) {
							saveResults();
						} else if (id == 37) {
							saveRoundup();
						}
					}
					else if (choice == 1) {
						if (id == 9) {
							emailACE();
						} else if (id == 27) {
							emailResults();
						} else if (id == 37) {
							emailRoundup();
						}
					}
				}
			});
			dialog = ab.create();
		} else if (id == 10 || id == 11) {
			// Ids 10 and 11 both come from failed file copies or writes and show the same SD card
			// message.
			AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("Error While Sharing").setMessage(
					"You need an SD card to save or email any match export file");
			ad.setNeutralButton("Close", null);
			dialog = ad.create();
		} else if (id == 12) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("Error While Zipping").setMessage(
					"An error occurred while zipping the match directory.");
			ad.setNeutralButton("Close", null);
			dialog = ad.create();
		} else if (id == 13) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("Saved Successfully");
			ad.setNeutralButton("Close", null);
			// The fixed text in dialogs 13 to 15 describes the output location and is not built
			// from the path fields used when saving.
			ad.setMessage("The match ace file is located at /sdcard/Aces/Match/");
			dialog = ad.create();
		} else if (id == 14) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("Saved Successfully");
			ad.setNeutralButton("Close", null);
			ad.setMessage("The Sass Export files are located at /sdcard/Aces/SASS/");
			dialog = ad.create();
		} else if (id == 15) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("Saved Successfully");
			ad.setNeutralButton("Close", null);
			ad.setMessage("The Sass Export files are located at /sdcard/Aces/ACES_To_Roundup.csv");
			dialog = ad.create();
		} else if (id == 90) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("Success");
			ad.setNeutralButton("Close", null);
			ad.setMessage("");
			dialog = ad.create();
		} 
		return dialog;
	}

	/**
	 * Asks for the master password. An index of -1 unlocks master mode for the match until it is
	 * turned off; 1, 2 and 3 open the shooter, stage or results list once without unlocking. Every
	 * caller in this activity passes -1.
	 */
	private void showModeSwitchDialog(final int index) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Unlock Master Mode");
		if (index == -1) {
			alert.setMessage("This will enable all features until Master Mode is turned back off.");
		} else {
			alert.setMessage("This will enable all features for this action only.");
		}
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The typed text is joined with the match id, hashed with MatchMGR.md5 and
				// compared with the match's signalHash; on a mismatch the dialog closes and
				// nothing changes.
				String value = MatchMGR.md5(input.getText().toString() + MatchMGR.currentMatch.matchID);
				if (value.equals(MatchMGR.currentMatch.signalHash)) {
					if (index == -1) {
						Log.d("Aces", (MatchMGR.currentMatch.masterUnlocked) ? "yes" : "no");
						// After unlocking, the lock icon and button colours are updated on screen,
						// and writeMatchPrefAtomic saves the unlocked state with the match.
						MatchMGR.currentMatch.masterUnlocked = true;
						((ImageButton) findViewById(R.id.lockButton)).setBackgroundResource(R.drawable.unlock);
						resetButtonColor();
						MatchMGR.currentMatch.writeMatchPrefAtomic();
					} else if (index == 1) {
						startActivity(new Intent(ActivitySync.this, ActivityShooterList.class));
					} else if (index == 2) {
						startActivity(new Intent(ActivitySync.this, ActivityStageList.class));
					} else if (index == 3) {
						startActivity(new Intent(ActivitySync.this, ActivityResultsList.class));
					}
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		// Built and shown on every call rather than managed through onCreateDialog, so the input
		// field always starts empty.
		alert.show();
	}
}
