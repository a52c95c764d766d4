/*
 * Shows the menu of result views for the current match and posts the match to a results service.
 * onCreate picks one of two button sets by match type and wires each button to start a summary,
 * detailed, stage review or clean-shooter screen. The extras "index", "section", "isPoints" and
 * "procs" tell the started screen which list to show. The post button opens dialog 1, which
 * collects the club ID, an optional password, a title, notes and three final-result toggles.
 * Continue copies the text into this activity's String fields and runs pushToAces on a worker
 * thread. pushToAces returns a dialog id, which onPostExecute shows, and the screen orientation
 * stays fixed from the start of the post until its result arrives.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class ActivityResultsList extends Activity {

	/**
	 * Passed unchanged as the last argument of the post call in pushToAces; as a Java boolean
	 * field it starts out false.
	 */
	boolean allContentResults;

	/**
	 * ClubId, Notes, Title and Password are written by the Continue handler just before pushToAces
	 * is executed, and are then read on the task's worker thread, so that write order must be
	 * kept.
	 */
	String ClubId = "";
	String Notes = "";
	String Title = "";
	String Password = "";

	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread;
	 * pushToAces relies on this to touch views from doInBackground.
	 */
	Handler mHandler;
	/**
	 * Shown at the start of each post and dismissed when the result arrives; the same instance is
	 * reused for every post.
	 */
	ProgressDialog loading;

	/**
	 * Calls onConfigurationChanged with the current configuration each time the screen comes to
	 * the front, so the background matches the orientation even without a configuration-change
	 * callback.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.onConfigurationChanged(getResources().getConfiguration());
		MatchMGR.getDeviceCode(getApplicationContext(),
				(TextView) findViewById(R.id.deviceSyncCode),
				(TextView) findViewById(R.id.deviceSSID));
	}

	/**
	 * Tablets get a landscape or portrait background by orientation, and every other device type
	 * always gets the portrait phone image. On a tablet whose orientation is neither landscape nor
	 * portrait, the background is left as it was.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (DeviceInfo.getDeviceType(this.getWindowManager()
				.getDefaultDisplay()) == DeviceInfo.device.tablet) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.overall).setBackgroundResource(
						R.drawable.ipad_bkgd_lndscp);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.overall).setBackgroundResource(
						R.drawable.ipad_bkgd_prt);
			}
		} else {
			findViewById(R.id.overall).setBackgroundResource(
					R.drawable.iphone_bkgd_prt);
		}

		// Because onResume calls this method and also calls getDeviceCode itself, the two labels
		// are refreshed twice on every resume.
		MatchMGR.getDeviceCode(getApplicationContext(),
				(TextView) findViewById(R.id.deviceSyncCode),
				(TextView) findViewById(R.id.deviceSSID));
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.results_list);

		mHandler = new Handler();

		loading = new ProgressDialog(this);
		// Not cancelable, so the back key cannot hide it while a post is still running; only
		// onPostExecute dismisses it.
		loading.setCancelable(false);
		loading.setMessage("Please Wait");

		// Points-based matches hide the rank/time list views and show their score variants
		// instead. Their buttons send isPoints 1 with index 0 for score and 1 for alias. The else
		// branch sends isPoints 0 with index 0 rank, 1 time and 2 alias, and changes no
		// visibility, so the layout's defaults apply there.
		if (MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points) {
			findViewById(R.id.resultsSummaryList).setVisibility(View.GONE);
			findViewById(R.id.resultsSummaryByScore).setVisibility(
					View.VISIBLE);
			findViewById(R.id.resultsDetailedList).setVisibility(View.GONE);
			findViewById(R.id.resultsDetailedByScore).setVisibility(
					View.VISIBLE);
			findViewById(R.id.catList).setVisibility(View.GONE);
			findViewById(R.id.catByScore).setVisibility(View.VISIBLE);

			// individual := byScore
			findViewById(R.id.resultsSummaryByScore).setOnClickListener(
					new OnClickListener() {

						// Example: in a points match this button starts the summary with index 0,
						// section 0 and isPoints 1. Section 0 marks the individual lists here and
						// section 1 the category lists.
						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 0);
							intent.putExtra("section", 0);
							intent.putExtra("isPoints", 1);
							startActivity(intent);
						}
					});

			// individual := byAlias
			findViewById(R.id.resultsSummaryByAlias).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 1);
							intent.putExtra("section", 0);
							intent.putExtra("isPoints", 1);
							startActivity(intent);
						}
					});

			// Category := byScore
			findViewById(R.id.catByScore).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 0);
							intent.putExtra("section", 1);
							intent.putExtra("isPoints", 1);
							startActivity(intent);
						}
					});

			// Category := byAlias
			findViewById(R.id.catByAlias).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 1);
							intent.putExtra("section", 1);
							intent.putExtra("isPoints", 1);
							startActivity(intent);
						}
					});

			// individual := byScore
			findViewById(R.id.resultsDetailedByScore).setOnClickListener(
					new OnClickListener() {

						// The detailed screen is started with no "section" extra, only index and
						// isPoints.
						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsDetailed.class);
							intent.putExtra("index", 0);
							intent.putExtra("isPoints", 1);
							startActivity(intent);

						}
					});

			// individual := byAlias
			findViewById(R.id.resultsDetailedByAlias).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsDetailed.class);
							intent.putExtra("index", 1);
							intent.putExtra("isPoints", 1);
							startActivity(intent);

						}
					});

		} else {

			// individual := byRank
			findViewById(R.id.resultsSummaryByRank).setOnClickListener(
					new OnClickListener() {

						// In the non-points branch the same three summary buttons differ only by
						// index. For example, byTime sends index 1, section 0 and isPoints 0.
						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 0);
							intent.putExtra("section", 0);
							intent.putExtra("isPoints", 0);
							startActivity(intent);
						}
					});

			// individual := byTime
			findViewById(R.id.resultsSummaryByTime).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 1);
							intent.putExtra("section", 0);
							intent.putExtra("isPoints", 0);
							startActivity(intent);
						}
					});

			// individual := byAlias
			findViewById(R.id.resultsSummaryByAlias).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 2);
							intent.putExtra("section", 0);
							intent.putExtra("isPoints", 0);
							startActivity(intent);
						}
					});

			// individual := byRank
			findViewById(R.id.resultsDetailedByRank).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsDetailed.class);
							intent.putExtra("index", 0);
							intent.putExtra("isPoints", 0);
							startActivity(intent);

						}
					});

			// individual := byTime
			findViewById(R.id.resultsDetailedByTime).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsDetailed.class);
							intent.putExtra("index", 1);
							intent.putExtra("isPoints", 0);
							startActivity(intent);

						}
					});

			// individual := byAlias
			findViewById(R.id.resultsDetailedByAlias).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsDetailed.class);
							intent.putExtra("index", 2);
							intent.putExtra("isPoints", 0);
							startActivity(intent);

						}
					});

			// Category := byRank
			findViewById(R.id.catByRank).setOnClickListener(
					new OnClickListener() {

						// Category buttons mirror the individual ones with section 1. For example,
						// catByTime starts the summary with index 1, section 1 and isPoints 0.
						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 0);
							intent.putExtra("section", 1);
							intent.putExtra("isPoints", 0);
							startActivity(intent);
						}
					});

			// Category := byTime
			findViewById(R.id.catByTime).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 1);
							intent.putExtra("section", 1);
							intent.putExtra("isPoints", 0);
							startActivity(intent);
						}
					});

			// Category := byAlias
			findViewById(R.id.catByAlias).setOnClickListener(
					new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(ActivityResultsList.this,
									ActivityResultsSummary.class);
							intent.putExtra("index", 2);
							intent.putExtra("section", 1);
							intent.putExtra("isPoints", 0);
							startActivity(intent);
						}
					});
		}

		// Wired after the match-type branch, so both match types share these. Index 0 is combined,
		// 1 category and 2 posse.
		findViewById(R.id.reviewStageScoresCombined).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ActivityResultsList.this,
								ActivityReviewStageScores.class);
						intent.putExtra("index", 0);
						startActivity(intent);

					}
				});

		findViewById(R.id.reviewStageScoresCategory).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ActivityResultsList.this,
								ActivityReviewStageScores.class);
						intent.putExtra("index", 1);
						startActivity(intent);

					}
				});

		findViewById(R.id.reviewStageScoresPosse).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ActivityResultsList.this,
								ActivityReviewStageScores.class);
						intent.putExtra("index", 2);
						startActivity(intent);

					}
				});

		// The boolean "procs" extra is the only difference between the two clean-shooter buttons:
		// false here, true for cleanNoMissNoProc.
		findViewById(R.id.cleanNoMiss).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ActivityResultsList.this,
								ActivityCleanShooters.class);
						intent.putExtra("procs", false);
						startActivity(intent);
					}
				});

		findViewById(R.id.cleanNoMissNoProc).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ActivityResultsList.this,
								ActivityCleanShooters.class);
						intent.putExtra("procs", true);
						startActivity(intent);
					}
				});

		findViewById(R.id.postToACES).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						// showDialog uses the activity's managed dialogs. onCreateDialog(1) builds
						// the form on the first tap, and later taps reuse that instance, so the
						// fields keep whatever was typed before.
						showDialog(1);
					}
				});

        ((MatchMGR) getApplication()).checkIfBootedFromMemory();
	}

	/**
	 * Id 1 builds the posting form. Ids 100 to 107 build message dialogs for the result codes that
	 * pushToAces returns, and any other id leaves dialog null.
	 */
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog = null;

		if (id == 1) {
			dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Prepare Match Results:");

			// The form is wrapped in a ScrollView so all rows stay reachable when it is taller
			// than the screen.
			ScrollView overall = new ScrollView(this);
			overall.setPadding(10, 10, 10, 10);
			overall.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

			LinearLayout view = new LinearLayout(this);
			view.setOrientation(LinearLayout.VERTICAL);

			TextView clubID = new TextView(this);
			clubID.setText("Club ID:");
			clubID.setTextColor(Color.WHITE);

			final EditText clubIDEdit = new EditText(this);
			clubIDEdit.setSingleLine();
			clubIDEdit.setText("");

			TextView password = new TextView(this);
			password.setText("Password:");
			password.setTextColor(Color.WHITE);

			final EditText passwordEdit = new EditText(this);
			passwordEdit.setSingleLine(true);
			passwordEdit.setId(124);
			passwordEdit.setText("");
			// The password variation masks the typed characters.
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

			TextView content = new TextView(this);
			content.setText("Content:");
			content.setTextColor(Color.WHITE);

			// The left and right params are shared by every toggle row, pinning the label to the
			// left edge and the ToggleButton to the right.
			RelativeLayout.LayoutParams left = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			left.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			RelativeLayout rankLayout = new RelativeLayout(this);

			TextView rankText = new TextView(this);
			rankText.setText("Final Results by Rank");
			rankText.setTextColor(Color.WHITE);
			rankText.setLayoutParams(left);

			ToggleButton finalRank = new ToggleButton(this);
			finalRank.setLayoutParams(right);

			rankLayout.addView(rankText);
			rankLayout.addView(finalRank);

			// Each toggle starts from its static MatchMGR flag and writes back on every change, so
			// a choice takes effect at once even if Continue is never tapped, and it carries over
			// to later showings.
			finalRank.setChecked(MatchMGR.finalRankResults);

			finalRank.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					MatchMGR.finalRankResults = isChecked;
				}
			});

			RelativeLayout timeLayout = new RelativeLayout(this);

			TextView timeText = new TextView(this);
			timeText.setText("Final Results by Time");
			timeText.setTextColor(Color.WHITE);
			timeText.setLayoutParams(left);

			ToggleButton finalTime = new ToggleButton(this);
			finalTime.setLayoutParams(right);

			timeLayout.addView(timeText);
			timeLayout.addView(finalTime);

			finalTime.setChecked(MatchMGR.finalTimeResults);

			finalTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					MatchMGR.finalTimeResults = isChecked;
				}
			});

			RelativeLayout pointsLayout = new RelativeLayout(this);

			TextView pointsText = new TextView(this);
			pointsText.setText("Final Results by Points");
			pointsText.setTextColor(Color.WHITE);
			timeText.setLayoutParams(left);

			ToggleButton finalPoints = new ToggleButton(this);
			finalPoints.setLayoutParams(right);

			pointsLayout.addView(pointsText);
			pointsLayout.addView(finalPoints);

			finalPoints.setChecked(MatchMGR.finalPointsResults);

			finalPoints.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					MatchMGR.finalPointsResults = isChecked;
				}
			});

			TextView title = new TextView(this);
			title.setText("Title (optional):");
			title.setTextColor(Color.WHITE);

			final EditText titleEdit = new EditText(this);
			titleEdit.setSingleLine();
			titleEdit.setId(123);
			titleEdit.setText("");

			TextView notes = new TextView(this);
			notes.setText("Notes (optional):");
			notes.setTextColor(Color.WHITE);

			final EditText notesEdit = new EditText(this);
			notesEdit.setLines(1);
			notesEdit.setId(124);
			notesEdit.setText("");

			LinearLayout wrapper = new LinearLayout(this);
			wrapper.setPadding(10, 10, 10, 10);
			wrapper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));

			Button cont = new Button(this);
			cont.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			cont.setText("Continue");

			// An effectively final alias of the dialog, so the anonymous click listener can
			// dismiss it.
			final AlertDialog ab = dialog;
			cont.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// All four fields are copied before validation, and only the club ID is
					// checked, so an empty title, notes or password passes through.
					ClubId = clubIDEdit.getText().toString();
					Notes = notesEdit.getText().toString();
					Title = titleEdit.getText().toString();
					Password = passwordEdit.getText().toString();

					// Only the exact empty string is rejected, so an ID made of spaces passes. On
					// rejection the dialog stays open for another try.
					if (!ClubId.equals("")) {
						ab.dismiss();
                        // A new task object is created on each tap because an AsyncTask instance
                        // can be executed only once.
                        new pushToAces().execute();
					} else {
						Toast.makeText(getApplicationContext(),
								"Club ID cannot be blank.", Toast.LENGTH_LONG)
								.show();
					}

				}
			});

			wrapper.addView(cont);

			view.addView(clubID);
			view.addView(clubIDEdit);

			// The password row appears only for matches not created on this device. pushToAces
			// makes the same test and uses the stored password for local matches, so it does not
			// read the typed one for them.
			if (!MatchMGR.wasMatchCreatedOnThisDevice(MatchMGR.currentMatch.matchID)) {
				view.addView(password);
				view.addView(passwordEdit);
			}

			view.addView(title);
			view.addView(titleEdit);
			view.addView(rankLayout);
			view.addView(timeLayout);
			view.addView(pointsLayout);
			view.addView(notes);
			view.addView(notesEdit);
			view.addView(wrapper);

			overall.addView(view);

			// The keyboard's Next action is set on the club ID and title fields, and Done on the
			// notes field.
			clubIDEdit.requestFocus();
			clubIDEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			titleEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			notesEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

			// A black background keeps the white labels readable.
			overall.setBackgroundColor(Color.BLACK);
			dialog.setView(overall);

		} else if (id == 100) { // success
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Success");
			ab.setMessage("Successfully posted to matchresults.example");
			dialog = ab.create();
		} else if (id == 101) { // no connection
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("No Connection");
			ab.setMessage("Please check your internet connection and try again.");
			dialog = ab.create();
		} else if (id == 102) { // invalid password
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Invalid Password");
			ab.setMessage("Please check the password you entered and try again.");
			dialog = ab.create();
		} else if (id == 103) { // invalid device
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Invalid Device");
			ab.setMessage("Your device is not approved for posting to matchresults.example.");
			dialog = ab.create();
		} else if (id == 104) { // other errors
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			// Ids 104 to 106 show titles numbered three lower, so for example id 104 shows "Error
			// #101".
			ab.setTitle("Error #101");
			ab.setMessage("Error #101 occurred while posting match to matchresults.example");
			dialog = ab.create();
		} else if (id == 105) { // other errors
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Error #102");
			ab.setMessage("Error #102 occurred while posting match to matchresults.example");
			dialog = ab.create();
		} else if (id == 106) { // other errors
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Error #103");
			ab.setMessage("Error #103 occurred while posting match to matchresults.example");
			dialog = ab.create();
		} else if (id == 107) { // other errors
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Unknown Error");
			ab.setMessage("An unknown error occurred while posting match to matchresults.example");
			dialog = ab.create();
		}

		// Null for any id not handled above.
		return dialog;

	}

    /**
     * Takes no input and returns the id of the dialog that reports the outcome; onPostExecute
     * passes this id straight to showDialog.
     */
    private class pushToAces extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            // Show progress and lock the current orientation while posting
            mHandler.post(new Runnable() {
                public void run() {
                    loading.show();

                    // Landscape maps to fixed landscape, and any other orientation maps to fixed
                    // portrait.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    else
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            });

            String password;

            // Uses the same device-ownership test as the form: a local match uses the password
            // stored for it, and any other match uses the one typed into the form.
            if (MatchMGR.wasMatchCreatedOnThisDevice(MatchMGR.currentMatch.matchID))
            {
                password = Match.getPassword(MatchMGR.currentMatch.matchID);
            }
            else
            {
                password = Password;
            }

            // This is the blocking network call, and its integer result is used directly as a
            // dialog id, so it must match the ids handled in onCreateDialog.
            return Match.postCurrentMatchToAces(ClubId, Title, Notes,
                    password, allContentResults);
        };

        @Override
        protected void onPostExecute(final Integer dialogId)
        {
            // onPostExecute already runs on the UI thread; posting through mHandler runs the body
            // on a later pass of the main loop.
            mHandler.post(new Runnable() {
                public void run()
                {
                    // Any exception from dismiss is swallowed, so the orientation reset and the
                    // result dialog still run.
                    try {
                        loading.dismiss();
                    } catch (Exception e) { }

                    // Releases the orientation fixed at the start of the post, so the screen
                    // follows the device again.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    // An id outside 100 to 107 gets null from onCreateDialog.
                    showDialog(dialogId);

                }
            });

        }
    }
}
