/*
 * An Android screen that creates a new shooter or edits one already in the current match, then
 * saves the result into MatchMGR's match data and shooter history. onCreate wires up the form. An
 * "index" extra of -1, or no extras at all, means create mode; any other value is a position in
 * currentMatch.allShooters(), and the form is filled from that entry. In create mode, typing in
 * the SASS number or alias field lists matching history entries; tapping one copies it into the
 * form, and long-pressing one offers to delete it. The displayed unique ID is recomputed through
 * getCurrentUUID as fields change, and saveShooter validates, timestamps, checks for duplicates
 * and persists.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ActivityModifyShooter extends Activity {

	EditText sass, alias, email, phone, firstName, lastName, posse;
	Spinner stateSpinner;
	CheckBox dqCheckBox, ladyCheckBox, walkOnCheckBox;
	TextView categoryText, UniqueID;
	TableRow sassRow, aliasRow, categoryRow;
	LinearLayout sassAC, aliasAC;
	/**
	 * Position of the shooter being edited in currentMatch.allShooters(), or -1 when creating. It
	 * selects the branch taken by saveShooter, onKeyDown and both save buttons, and decides
	 * whether the autocomplete watchers are attached.
	 */
	int index = -1;
	/**
	 * Latest history matches from the SASS or alias watcher. Tap handlers, long-press dialog ids
	 * and onPrepareDialog/onCreateDialog all read entries by position, so replacing this list
	 * changes which shooter those positions refer to.
	 */
	ArrayList<Shooter> autoCompleteList = new ArrayList<Shooter>();
	/**
	 * Set from the "walkon" extra; when true, the posse comes from the "squad" extra, the walk-on
	 * box starts checked and the walkons section is hidden.
	 */
	boolean isWO = false;
	int defaultSquad = 0;
	/**
	 * UUID of the edited shooter, taken from the stored entry in onCreate before the form is
	 * filled; saveShooter uses it to repoint stage scores to the shooter's new UUID. It stays null
	 * in create mode.
	 */
	String oldUUID;
	/**
	 * onCreateDialog indexes these by dialog id; entry 0 is a placeholder so that ids 1 and 3 map
	 * directly to their messages, while dialog 10 reuses message 5 and the warning title at index
	 * 2.
	 */
	String[] allTitles = { "zero", "Invalid Shooter", "Warning" };
	String[] allMessages = {
			"zero",
			"You must specify an alias.",
			"You must specify a first and last name.", // not currently enforced
			"The posse must be between 0 and 999.",
			"You didn't enter a SASS "
					+ "number, email, or phone "
					+ "number. The only way we can determine uniqueness is alias. "
					+ "Are you sure you want to continue?",
			"A shooter with this Unique ID already exists. "
					+ "Are you sure you'd like to merge them and their scores?"

	};
	/**
	 * Shooter built by the most recent saveShooter call; the merge dialog (id 10) reads it after
	 * saveShooter has returned false.
	 */
	Shooter toAdd;
	/**
	 * Filled from Shooter.statesString split on commas, in the same order as the spinner adapter,
	 * so a spinner position indexes this array directly.
	 */
	String[] states;
	/**
	 * UUID of the shooter most recently loaded by setFieldsForShooter, and the source passed to
	 * mergeShooterScores; it stays "0" if nothing was loaded.
	 */
	String oldShooterID = "0";

	/**
	 * Compares the current form contents with the stored shooter at index using isSameAs, so it
	 * must only run when index is not -1. Posse text that does not parse counts as 0; for example,
	 * an empty posse field equals a stored posse of 0.
	 */
	boolean shooterHasChanged() {
		int currPosse = 0;
		try {
			currPosse = Integer.parseInt(posse.getText().toString());
		} catch (Exception e) {
		}

		return !MatchMGR.currentMatch.allShooters().get(index)
				.isSameAs(alias.getText().toString(), categoryText.getText()
						.toString(), dqCheckBox.isChecked(), email.getText()
						.toString(), firstName.getText().toString(), lastName
						.getText().toString(), phone.getText().toString(),
						currPosse, sass.getText().toString(),
						walkOnCheckBox.isChecked(), ladyCheckBox.isChecked(),
						states[stateSpinner.getSelectedItemPosition()]);
	}

	/**
	 * Copies a shooter into the form; a null text field on the shooter leaves that widget as it
	 * was rather than clearing it. When isShooterHistory is true (a history pick), the posse is
	 * reset to 0 and DQ and walk-on are cleared, so only identity data is carried over.
	 */
	void setFieldsForShooter(Shooter curr, boolean isShooterHistory) {
		((TextView) findViewById(R.id.addShooterText)).setText("Edit Shooter");
		dqCheckBox.setChecked(curr.dq);
		ladyCheckBox.setChecked(curr.lady);
		if (curr.alias != null) {
			alias.setText(curr.alias);
		}
		if (curr.email != null) {
			email.setText(curr.email);
		}
		if (curr.firstName != null) {
			firstName.setText(curr.firstName);
		}
		if (curr.lastName != null) {
			lastName.setText(curr.lastName);
		}
		if (curr.phone != null) {
			phone.setText(curr.phone);
		}
		posse.setText(Integer.toString(curr.posse));
		if (curr.sassNumber != null) {
			sass.setText(curr.sassNumber);
		}
		if (curr.category != null) {
			categoryText.setText(curr.category);
		}
		// This local index hides the field of the same name; a state missing from the list leaves
		// the spinner on its previous selection.
		int index = Arrays.asList(states).indexOf(curr.state);
		if (index > -1) {
			stateSpinner.setSelection(index);
		}
		if (isShooterHistory) {
			posse.setText("0");
			dqCheckBox.setChecked(false);
			walkOnCheckBox.setChecked(false);
		} else {
			walkOnCheckBox.setChecked(curr.walkOn);
		}
		// Records the loaded shooter's UUID as the merge source, then refreshes the displayed ID
		// from the newly filled fields.
		oldShooterID = curr.calculateShooterUUID();
		Log.d("Aces", oldShooterID);
		UniqueID.setText(getCurrentUUID());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the background and the device sync labels using the current configuration,
		// which may have changed while the activity was paused.
		onConfigurationChanged(getResources().getConfiguration());
		MatchMGR.getDeviceCode(getApplicationContext(),
				(TextView) findViewById(R.id.deviceSyncCode),
				(TextView) findViewById(R.id.deviceSSID));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablets get a landscape or portrait background to match the orientation, and any other
		// orientation value leaves it unchanged; every other device type always uses the portrait
		// phone background.
		if (DeviceInfo.getDeviceType(getWindowManager()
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
		MatchMGR.getDeviceCode(getApplicationContext(),
				(TextView) findViewById(R.id.deviceSyncCode),
				(TextView) findViewById(R.id.deviceSSID));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_shooter);
		((MatchMGR) getApplication()).checkIfBootedFromMemory();

		// The adapter is filled from states in order, which keeps spinner positions aligned with
		// the states array used by saveShooter and shooterHasChanged.
		states = Shooter.statesString.split(",");
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < states.length; i++) {
			adapter.add(states[i]);
		}
		stateSpinner = (Spinner) findViewById(R.id.shooter_state_spinner);
		stateSpinner.setAdapter(adapter);
		dqCheckBox = (CheckBox) findViewById(R.id.shooter_dq);
		ladyCheckBox = (CheckBox) findViewById(R.id.shooter_lady);
		walkOnCheckBox = (CheckBox) findViewById(R.id.isAWalkOn);
		// Sorts the match's shared category list in place and shows its first entry as the
		// default. With no categories the text stays empty, and saveShooter then refuses to save
		// with dialog 97.
		Collections.sort(MatchMGR.currentMatch.categories,
				new shooterCatComparator());
		categoryText = (TextView) findViewById(R.id.shooter_category_spinner);
		if (MatchMGR.currentMatch.categories.size() != 0) {
			categoryText
					.setText(MatchMGR.currentMatch.categories.get(0).name);
		}
		categoryRow = (TableRow) findViewById(R.id.categoryRow);
		// Opens the category picker with request code 1; the chosen name comes back through
		// onActivityResult.
		categoryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ActivityModifyShooter.this,
						ActivitySelectCategory.class);
				startActivityForResult(i, 1);
			}

		});

		posse = (EditText) findViewById(R.id.shooter_squad_spinner);
		posse.setText("0");
		// Captures the text before each edit and passes the old and new text to isIntegerUnderMax
		// with a limit of 999. When that call returns the old text, the edit is treated as
		// rejected and the field is set back to it; for example, typing a fourth digit after "999"
		// is undone.
		posse.addTextChangedListener(new TextWatcher() {
			String original = "";

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				original = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().equals(original))
					return;
				String text = StringUtils.isIntegerUnderMax(original, posse
						.getText().toString(), 999);
				if (original.equals(text))
					posse.setText(text);
			}
		});

		// Missing extras mean create mode with no walk-on preset.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			index = extras.getInt("index", -1);
			isWO = extras.getBoolean("walkon", false);
			if (isWO) {
				// The preset posse comes from the "squad" extra, defaulting to 0 if that extra is
				// absent.
				posse.setText(Integer.toString(extras.getInt("squad", 0)));
				walkOnCheckBox.setChecked(true);
				findViewById(R.id.walkons).setVisibility(View.GONE);
			}
		} else {
			index = -1;
			isWO = false;
		}
		sassAC = (LinearLayout) findViewById(R.id.sassAC);
		aliasAC = (LinearLayout) findViewById(R.id.aliasAC);
		sassRow = (TableRow) findViewById(R.id.sassRow);
		aliasRow = (TableRow) findViewById(R.id.aliasRow);

		UniqueID = (TextView) findViewById(R.id.walkOnID);
		// The walk-on flag feeds into getCurrentUUID, so toggling it refreshes the shown ID and
		// also shows or hides the row holding that ID.
		walkOnCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						UniqueID.setText(getCurrentUUID());
						if (isChecked) {
							findViewById(R.id.walkonidrow).setVisibility(
									View.VISIBLE);
						} else {
							findViewById(R.id.walkonidrow).setVisibility(
									View.GONE);
						}

					}
				});
		findViewById(R.id.moreInfo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Dialog 11 shows the bundled walk-on help page; see onCreateDialog.
						showDialog(11);
					}

				});

		phone = (EditText) findViewById(R.id.shooter_phone);
		// Works like the posse watcher but uses StringUtils.isInteger with no upper limit; an
		// accepted edit moves the cursor to the end. afterTextChanged refreshes the ID on every
		// phone edit, whereas the other identity fields refresh only when they lose focus.
		phone.addTextChangedListener(new TextWatcher() {

			String original = "";

			@Override
			public void afterTextChanged(Editable s) {
				UniqueID.setText(getCurrentUUID());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				original = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.toString().equals(original))
					return;

				String text = StringUtils.isInteger(original, phone.getText()
						.toString());
				if (original.equals(text))
					phone.setText(text);
				else {
					phone.setSelection(phone.getText().length());
				}
			}
		});

		alias = (EditText) findViewById(R.id.shooter_alias);
		alias.requestFocus();
		// The alias, last name, first name, SASS and email fields each recompute the shown ID when
		// they lose focus, because each one is an input to calculateShooterUUIDToShow.
		alias.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					UniqueID.setText(getCurrentUUID());

				}
			}
		});
		lastName = (EditText) findViewById(R.id.shooter_last_name);
		lastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					UniqueID.setText(getCurrentUUID());

				}
			}
		});
		firstName = (EditText) findViewById(R.id.shooter_first_name);
		firstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					UniqueID.setText(getCurrentUUID());

				}
			}
		});
		sass = (EditText) findViewById(R.id.sassNumber);
		sass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					// Leaving the SASS field also hides its suggestion row.
					sassRow.setVisibility(View.GONE);
					UniqueID.setText(getCurrentUUID());
				}
			}
		});

		// History autocomplete is attached only in create mode, so editing an existing shooter
		// never offers to overwrite it from history.
		if (index == -1) {
			sass.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Each change queries the history with mode 1 and the current text, clears
					// both suggestion panes, and rebuilds only the SASS pane; the alias watcher
					// below does the same with mode 0 and the alias pane.
					autoCompleteList = MatchMGR.getShooterHistoryList(1,
							s.toString());
					aliasAC.removeAllViews();
					aliasAC.setBackgroundColor(Color.WHITE);
					sassAC.removeAllViews();
					sassAC.setBackgroundColor(Color.WHITE);

					sassRow.setVisibility(View.GONE);
					aliasRow.setVisibility(View.GONE);

					if (autoCompleteList.size() != 0) {
						sassAC.setBackgroundColor(Color.rgb(194, 194, 194));
						sassRow.setVisibility(View.VISIBLE);

					}

					// Adds one italic TextView per match showing its alias, with a 1-pixel black
					// divider before every entry except the first.
					for (int i = 0; i < autoCompleteList.size(); i++) {
						final int j = i;
						if (i != 0) {
							View divider = new View(ActivityModifyShooter.this);
							divider.setBackgroundColor(Color.BLACK);
							divider.setLayoutParams(new LinearLayout.LayoutParams(
									LayoutParams.FILL_PARENT, 1));
							sassAC.addView(divider);
						}
						TextView t1 = new TextView(ActivityModifyShooter.this);
						t1.setHighlightColor(Color.BLUE);
						t1.setTextColor(Color.BLACK);

						t1.setText(autoCompleteList.get(i).alias);
						t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
						t1.setTypeface(null, Typeface.ITALIC);
						t1.setGravity(Gravity.CENTER);
						t1.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));

						// The panes are cleared after setFieldsForShooter, not before, because
						// setting the alias and SASS text fires these same watchers, which would
						// otherwise leave a fresh suggestion list on screen.
						t1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View vw) {
								setFieldsForShooter(autoCompleteList.get(j),
										true);
								aliasAC.removeAllViews();
								aliasAC.setBackgroundColor(Color.WHITE);
								sassAC.removeAllViews();
								sassAC.setBackgroundColor(Color.WHITE);
								aliasRow.setVisibility(View.GONE);
								sassRow.setVisibility(View.GONE);
							}
						});
						t1.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								// Encodes the list position as a negative dialog id, -j-1: j=0
								// gives -1 and j=2 gives -3. onCreateDialog and onPrepareDialog
								// decode it with -id-1, and the negative range keeps these ids
								// apart from the fixed positive ones.
								showDialog(-1 * j - 1);
								return true;
							}
						});
						sassAC.addView(t1);
					}
					Log.d("Aces",
							"Number of matches = "
									+ autoCompleteList.size());

				}
			});

			// Mirrors the SASS watcher for the alias field, filling aliasAC and showing aliasRow
			// when there are matches.
			alias.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					autoCompleteList = MatchMGR.getShooterHistoryList(0,
							s.toString());
					aliasAC.removeAllViews();
					aliasAC.setBackgroundColor(Color.WHITE);
					sassAC.removeAllViews();
					sassAC.setBackgroundColor(Color.WHITE);

					sassRow.setVisibility(View.GONE);
					aliasRow.setVisibility(View.GONE);

					if (autoCompleteList.size() != 0) {
						aliasAC.setBackgroundColor(Color.rgb(194, 194, 194));
						aliasRow.setVisibility(View.VISIBLE);

					}

					for (int i = 0; i < autoCompleteList.size(); i++) {
						final int j = i;

						if (i != 0) {
							View divider = new View(ActivityModifyShooter.this);
							divider.setBackgroundColor(Color.BLACK);
							divider.setLayoutParams(new LinearLayout.LayoutParams(
									LayoutParams.FILL_PARENT, 1));
							aliasAC.addView(divider);
						}
						TextView t1 = new TextView(ActivityModifyShooter.this);
						t1.setHighlightColor(Color.BLUE);
						t1.setTextColor(Color.BLACK);

						t1.setText(autoCompleteList.get(i).alias);
						t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
						t1.setTypeface(null, Typeface.ITALIC);
						t1.setGravity(Gravity.CENTER);
						t1.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));

						t1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View vw) {
								setFieldsForShooter(autoCompleteList.get(j),
										true);
								aliasAC.removeAllViews();
								aliasAC.setBackgroundColor(Color.WHITE);
								sassAC.removeAllViews();
								sassAC.setBackgroundColor(Color.WHITE);
								aliasRow.setVisibility(View.GONE);
								sassRow.setVisibility(View.GONE);

							}
						});
						t1.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								showDialog(-1 * j - 1);
								return true;
							}
						});
						aliasAC.addView(t1);
					}
					Log.d("Aces",
							"Number of matches = "
									+ autoCompleteList.size());

				}
			});
		}
		email = (EditText) findViewById(R.id.shooter_email);
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					UniqueID.setText(getCurrentUUID());
				}
			}
		});
		// In create mode this always saves; when editing, it saves only if the form differs from
		// the stored shooter. A failed save has already shown a dialog, so the activity stays
		// open.
		Button saveReturn = (Button) findViewById(R.id.save_shooter_return);
		saveReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index == -1 || shooterHasChanged()) {
					if (saveShooter(false))
						finish();
				} else {
					finish();
				}

			}
		});

		// On success this starts a fresh copy of this activity with no extras, which puts it in
		// create mode, and closes the current one.
		Button saveAddAnother = (Button) findViewById(R.id.save_shooter_add_another);
		saveAddAnother.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (index == -1 || shooterHasChanged()) {
					if (saveShooter(false)) {
						Intent i = new Intent(ActivityModifyShooter.this,
								ActivityModifyShooter.class);
						startActivity(i);
						finish();
					}
				} else {
					Intent i = new Intent(ActivityModifyShooter.this,
							ActivityModifyShooter.class);
					startActivity(i);
					finish();
				}
			}
		});

		// oldUUID is captured from the stored shooter before the form is filled, so it reflects
		// the saved state rather than any edits.
		if (index != -1) {
			oldUUID = MatchMGR.currentMatch.allShooters().get(index)
					.calculateShooterUUID();
			setFieldsForShooter(
					MatchMGR.currentMatch.allShooters().get(index),
					false);
		}
		UniqueID.setText(getCurrentUUID());
	}// OnCreate

	/**
	 * In create mode, Back always asks before leaving, because there is no stored shooter to
	 * compare with. When editing, it asks only if shooterHasChanged; otherwise the default Back
	 * handling runs. The method returns true when it shows the dialog, which consumes the key, and
	 * "Save and Exit" closes the screen only if saveShooter succeeds.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (index == -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"There are unsaved changes. Are you sure you'd like to leave?")
						.setCancelable(false)
						.setPositiveButton("Save and Exit",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										if (saveShooter(false)) {
											ActivityModifyShooter.this.finish();
										}
									}
								})
						.setNeutralButton("Exit",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										ActivityModifyShooter.this.finish();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {

				if (shooterHasChanged()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							"There are unsaved changes. Are you sure you'd like to leave?")
							.setCancelable(false)
							.setPositiveButton("Save and Exit",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (saveShooter(false)) {
												ActivityModifyShooter.this
														.finish();
											}
										}
									})
							.setNeutralButton("Exit",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											ActivityModifyShooter.this.finish();
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					result = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	String getCurrentUUID() {
		// When editing, the stored shooterUUID is passed along with the live form values; in
		// create mode it is null, and calculateShooterUUIDToShow works from the fields alone.
		String uuid = null;
		if (index != -1)
			uuid = MatchMGR.currentMatch.allShooters().get(index).shooterUUID;
		return Shooter.calculateShooterUUIDToShow(uuid, sass.getText().toString(), email.getText()
				.toString(), phone.getText().toString(), alias.getText()
				.toString(), lastName.getText().toString(), firstName.getText()
				.toString(), categoryText.getText().toString(),
				walkOnCheckBox.isChecked());
	}

	boolean saveShooter(boolean overrideWarning) {

		// A posse that does not parse falls back to 0 and passes the range check.
		int posseNum = 0;
		try {
			posseNum = Integer.parseInt(posse.getText().toString());
		} catch (Exception e) {
		}

		// Checks run in this order: empty alias shows dialog 1, a posse outside 0–999 shows dialog
		// 3, and an empty category shows dialog 97. Each of these ends with a false return and
		// saves nothing.
		if (alias.getText().toString().equals("")) {
			showDialog(1);
		}
		else if (posseNum < 0 || posseNum > 999) {
			showDialog(3);
		} else {
			if (!categoryText.getText().toString().equals("")) {
				// Edit branch: starts from a copy of the stored shooter, overwrites every
				// form-backed field and stamps globalModified.
				if (index != -1) {
					toAdd = new Shooter(
							MatchMGR.currentMatch.allShooters().get(
									index));
					toAdd.alias = alias.getText().toString();
					toAdd.category = categoryText.getText().toString();
					toAdd.dq = dqCheckBox.isChecked();
					toAdd.lady = ladyCheckBox.isChecked();
					toAdd.email = email.getText().toString();
					toAdd.firstName = firstName.getText().toString();
					toAdd.lastName = lastName.getText().toString();
					toAdd.phone = phone.getText().toString();
					toAdd.posse = posseNum;
					toAdd.sassNumber = sass.getText().toString();
					toAdd.walkOn = walkOnCheckBox.isChecked();
					toAdd.state = states[stateSpinner
							.getSelectedItemPosition()];
					toAdd.globalModified = MatchMGR.getCurrentTimeGMT();

					// Per-field timestamps are set only where the value differs from the stored
					// shooter; for example, changing the posse from 3 to 5 sets posseModified and
					// leaves dqModified as it was.
					if (MatchMGR.currentMatch.allShooters().get(
							index).deleted != toAdd.deleted) {
						Log.d("Aces", "deletedModified set");
						toAdd.deletedModified = MatchMGR.getCurrentTimeGMT();
					}

					if (MatchMGR.currentMatch.allShooters().get(
							index).dq != toAdd.dq) {
						Log.d("Aces", "dqModified set");
						toAdd.dqModified = MatchMGR.getCurrentTimeGMT();
					}

					if (MatchMGR.currentMatch.allShooters().get(
							index).posse != toAdd.posse) {
						Log.d("Aces", "posse set");
						toAdd.posseModified = MatchMGR.getCurrentTimeGMT();
					}

					if (!MatchMGR.currentMatch.allShooters().get(
							index).category
							.equalsIgnoreCase(toAdd.category)) {
						Log.d("Aces", "category modified set");
						toAdd.categoryModified = MatchMGR.getCurrentTimeGMT();
					}

					toAdd.checkForNullTimeStamps();

					// profileModified is stamped if any identity text field (SASS number, alias,
					// names, email or phone) differs from the stored value.
					if (!MatchMGR.currentMatch.allShooters().get(
							index).sassNumber.equals(toAdd.sassNumber)
							|| !MatchMGR.currentMatch
									.allShooters().get(index).alias
									.equals(toAdd.alias)
							|| !MatchMGR.currentMatch
									.allShooters().get(index).lastName
									.equals(toAdd.lastName)
							|| !MatchMGR.currentMatch
									.allShooters().get(index).firstName
									.equals(toAdd.firstName)
							|| !MatchMGR.currentMatch
									.allShooters().get(index).email
									.equals(toAdd.email)
							|| !MatchMGR.currentMatch
									.allShooters().get(index).phone
									.equals(toAdd.phone)) {
						Log.d("Aces", "profileModified set");
						toAdd.profileModified = MatchMGR.getCurrentTimeGMT();
					}

					toAdd.calculateShooterUUID();

					// Duplicate check skips the shooter's own index. On a hit, dialog 10 offers a
					// merge and nothing is written; toAdd is left in place for that dialog to use.
					if (MatchMGR.isDuplicateShooter(toAdd,
							MatchMGR.currentMatch, index) != -1) {
						showDialog(10);
						return false;
					}
					toAdd.calculateShooterUUID();
					// A shooter that is not a walk-on and has an empty UUID receives a newly
					// generated one.
					if (!toAdd.walkOn
							&& StringUtils.isEmptyString(toAdd.shooterUUID)) {
						toAdd.shooterUUID = MatchMGR.generateUUID();
					}
					// Stage scores are repointed from the old UUID to the new one before the list
					// entry is replaced; then the scores are propagated and the match definition
					// is written.
					if (oldUUID != null) {
						MatchMGR.currentMatch.updateStageScoreUUIDs(oldUUID,
								toAdd.calculateShooterUUID());
						Log.d("Aces", "updated stagescores.");
					}
					MatchMGR.currentMatch.allShooters().set(index, toAdd);
					MatchMGR.propagateShooterScores(toAdd
							.calculateShooterUUID());
					MatchMGR.currentMatch.writeMatchDefAtomic();
				}

				else {
					// Create branch: the new shooter is built from the current shooter count, and
					// every modification timestamp is set to now.
					toAdd = new Shooter(
							MatchMGR.currentMatch.allShooters().size());
					toAdd.alias = alias.getText().toString();
					toAdd.category = categoryText.getText().toString();
					toAdd.dq = dqCheckBox.isChecked();
					toAdd.lady = ladyCheckBox.isChecked();
					toAdd.email = email.getText().toString();
					toAdd.firstName = firstName.getText().toString();
					toAdd.lastName = lastName.getText().toString();
					toAdd.phone = phone.getText().toString();
					toAdd.posse = posseNum;
					toAdd.sassNumber = sass.getText().toString();
					toAdd.walkOn = walkOnCheckBox.isChecked();
					toAdd.state = states[stateSpinner
							.getSelectedItemPosition()];

					toAdd.categoryModified = MatchMGR.getCurrentTimeGMT();
					toAdd.deletedModified = MatchMGR.getCurrentTimeGMT();
					toAdd.dqModified = MatchMGR.getCurrentTimeGMT();
					toAdd.globalModified = MatchMGR.getCurrentTimeGMT();
					toAdd.posseModified = MatchMGR.getCurrentTimeGMT();
					toAdd.profileModified = MatchMGR.getCurrentTimeGMT();

					toAdd.calculateShooterUUID();
					// A duplicate in create mode cancels with a toast; unlike edit mode, no merge
					// is offered.
					if (MatchMGR.isDuplicateShooter(toAdd,
							MatchMGR.currentMatch, -1) != -1) {
						Toast.makeText(
								getApplicationContext(),
								"A shooter with this Unique ID already exists. "
										+ "Creation was cancelled.",
								Toast.LENGTH_LONG).show();
						return false;
					}
					toAdd.calculateShooterUUID();

					((MatchMGR) getApplication()).addShooter(toAdd);
				}
				// History is keyed by alias, so saving a shooter whose alias is already in history
				// replaces that entry with a copy of this one.
				MatchMGR.shooterHistoryList.put(toAdd.alias,
						new Shooter(toAdd));
				MatchMGR.writeShooterHistoryAtomic();
				return true;
			} else {
				showDialog(97);
			}
		}
		return false;
	}

	/**
	 * Android creates a managed dialog only once per id and reuses it, so this rewrites the
	 * message each time it is shown. A reused negative id then names whichever alias is currently
	 * at that position in autoCompleteList.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id < 0) {
			final int historyIndex = -1 * id - 1;
			AlertDialog alert = (AlertDialog) dialog;
			alert.setMessage("Are you sure you'd like to delete \""
					+ autoCompleteList.get(historyIndex).alias
					+ "\" from the shooter history list?");

		}
	}

	protected Dialog onCreateDialog(int id) {
		Log.d("Aces", "ID passed in: " + Integer.toString(id));

		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The Yes handler reads autoCompleteList when it is clicked, removes that alias from
		// history, writes the history and hides both suggestion rows.
		if (id < 0) {
			final int historyIndex = -1 * id - 1;
			builder.setMessage(
					"Are you sure you'd like to delete \""
							+ autoCompleteList.get(historyIndex).alias
							+ "\" from the shooter history list?")
					.setCancelable(false)

					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MatchMGR.shooterHistoryList
											.remove(autoCompleteList
													.get(historyIndex).alias);
									MatchMGR.writeShooterHistoryAtomic();
									sassRow.setVisibility(View.GONE);
									aliasRow.setVisibility(View.GONE);

								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

		} else if (id == 4) {
			builder.setMessage(allMessages[id])
					.setCancelable(true)
					.setTitle(allTitles[2])
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									saveShooter(true);
									finish();
									dialog.cancel();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
		} else if (id == 10) {
			// Merge finds the duplicate's position again, merges toAdd into it together with the
			// edited index, moves scores from oldShooterID to toAdd's UUID, and then closes the
			// screen.
			builder.setMessage(allMessages[5])
					.setCancelable(true)
					.setTitle(allTitles[2])
					.setPositiveButton("Merge",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									MatchMGR.mergeShooters(
											MatchMGR.isDuplicateShooter(toAdd,
													MatchMGR.currentMatch,
													index), toAdd, index);
									MatchMGR.mergeShooterScores(oldShooterID,
											toAdd.calculateShooterUUID());

									finish();
									dialog.cancel();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
		}

		else if (id == 11) {
			// Dialog 11 shows the bundled walkon.html asset in a WebView that fills the dialog.
			WebView wv = new WebView(this);
			wv.loadUrl("file:///android_asset/walkon.html");
			wv.setLayoutParams(new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			builder.setView(wv).setTitle("Walk-On Info").setCancelable(true);
		}

		else if (id == 97) {
			builder.setMessage(
					"You must enable one or more categories before you can add a shooter.")
					.setCancelable(true).setTitle("Invalid Category")
					.setPositiveButton("Close", null);
		}

		else {
			// Fallback: the id indexes allMessages directly under the "Invalid Shooter" title;
			// saveShooter reaches this branch with ids 1 and 3.
			builder.setMessage(allMessages[id]).setCancelable(true)
					.setTitle(allTitles[1])
					.setNeutralButton("Close", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		}

		alert = builder.create();
		return alert;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that carries data sets the category from its "category" extra, whatever the
		// request or result code; a result without data leaves the category unchanged.
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
			categoryText.setText(data.getStringExtra("category"));
	}
}
