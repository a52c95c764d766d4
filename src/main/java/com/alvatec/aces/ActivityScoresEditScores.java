/*
 * Lets the user enter one shooter's score on one stage, chosen by the stage index and shooter ID
 * extras. onCreate copies the stored score, or an empty one, into working and binds every input to
 * a field of working. Each change calls showTotal, which recomputes the calculated fields and
 * refreshes the totals. original is left untouched until saving, so scoreHasChanged can compare
 * the two. The save button and the back-key dialog both go through saveScore, which puts working
 * into the stage's list and writes the scores file.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Enters one shooter's score on one stage. Edits a copy of the stored score and writes it back
 * on save.
 */
public class ActivityScoresEditScores extends Activity
{
	int indexStage;
	Stage stage;
	/**
	 * original is the stage's stored score for this shooter, or null when there is none yet;
	 * working is the copy being edited.
	 */
	StageScore original, working;

	@Override
	public void onResume()
	{
		super.onResume();
		// Sets the background for the device type on every resume as well as on configuration
		// changes.
		onConfigurationChanged(getResources().getConfiguration());
		MatchMGR.getDeviceCode(this.getApplicationContext(),(TextView)findViewById(R.id.deviceSyncCode),(TextView)findViewById(R.id.deviceSSID));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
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
		setContentView(R.layout.edit_scores);
		((MatchMGR)getApplication()).checkIfBootedFromMemory();
		indexStage = getIntent().getExtras().getInt("indexStage");
		String shooterID = getIntent().getExtras().getString("shooterID");
		stage = MatchMGR.currentMatch.matchStages.get(indexStage);
		// Null when the shooter has no score on this stage yet; working is built from it either
		// way.
		original = MatchMGR.getStageScoreForShooter(shooterID, indexStage);
		working = new StageScore(original, shooterID);
		working.shooter = MatchMGR.shooterForId(MatchMGR.currentMatch, shooterID);
		((TextView)findViewById(R.id.stage)).setText(stage.stageName + " - " + working.shooter.getFullName());

		EditText time = (EditText)findViewById(R.id.edit_scores_time0);
		// A stored time of 0 leaves the field empty instead of showing "0.0".
		if (working.rawTime != 0)
			time.setText(Double.toString(working.rawTime));
		time.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					working.rawTime = Double.parseDouble(s.toString());
				} catch (Exception e) {
					// Any text that is not a number, including an empty field, counts as a raw
					// time of 0.
					working.rawTime = 0;
				}
				showTotal();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		View.OnClickListener counters = new View.OnClickListener() {
			public void onClick(View v) {
				// One listener serves all four buttons; the minus buttons stop at 0, so the counts
				// never go negative.
				if (v.getId() == R.id.missPlus)
					working.misses++;
				else if (v.getId() == R.id.missesMinus && working.misses > 0)
					working.misses--;
				else if (v.getId() == R.id.minSafetyPenPlus)
					working.minorSafeties++;
				else if (v.getId() == R.id.minSafetyMinus && working.minorSafeties > 0)
					working.minorSafeties--;
				showTotal();
			}
		};
		for (int id : new int[] {R.id.missPlus, R.id.missesMinus, R.id.minSafetyPenPlus, R.id.minSafetyMinus})
			findViewById(id).setOnClickListener(counters);

		CompoundButton.OnCheckedChangeListener toggles = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Procedurals are stored as a count, but this button only sets 0 or 1.
				if (button.getId() == R.id.procButton)
					working.procedurals = isChecked ? 1 : 0;
				else if (button.getId() == R.id.sogButton)
					working.spiritOfGame = isChecked;
				else if (button.getId() == R.id.sdq)
					working.stagedq = isChecked;
				else if (button.getId() == R.id.dnf)
					working.dnf = isChecked;
				showTotal();
			}
		};
		// The stored states are set before the listeners are attached, so loading them neither
		// touches working nor calls showTotal.
		boolean[] checked = {working.procedurals > 0, working.spiritOfGame, working.stagedq, working.dnf};
		int[] ids = {R.id.procButton, R.id.sogButton, R.id.sdq, R.id.dnf};
		for (int i = 0; i < ids.length; i++) {
			((CompoundButton)findViewById(ids[i])).setChecked(checked[i]);
			((CompoundButton)findViewById(ids[i])).setOnCheckedChangeListener(toggles);
		}

		// One row per bonus target that isn't deleted; bit i of the hits stays target i.
		LinearLayout addBonsHere = (LinearLayout)findViewById(R.id.addBonsHere);
		for (int i = 0; i < stage.bonusTargets.size(); i++) {
			if (stage.bonusTargets.get(i).deleted)
				continue;
			// A final copy of i, so each row's listener keeps its own target index.
			final int target = i;
			View row = getLayoutInflater().inflate(R.layout.bonus_targets_set, addBonsHere, false);
			((TextView)row.findViewById(R.id.text)).setText("Bonus Target " + (i + 1) + " (" + stage.bonusTargets.get(i).points + ")");
			CheckBox hit = (CheckBox)row.findViewById(R.id.hit);
			hit.setChecked(working.isBonusTargetHit(i, stage.bonusTargets));
			hit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked)
						working.setBonusTargetHit(target, stage.bonusTargets);
					else
						working.setBonusTargetMissed(target, stage.bonusTargets);
					showTotal();
				}
			});
			addBonsHere.addView(row);
		}
		// Hides the bonus section when the stage has no targets or all of them are deleted.
		if (addBonsHere.getChildCount() == 0)
			findViewById(R.id.bons).setVisibility(View.GONE);

		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving only on a real change keeps modifiedDate from moving, which matters
				// because sync keeps whichever copy of a score has the newer date.
				if (scoreHasChanged())
					saveScore();
				finish();
			}
		});
		// Fills the totals for the loaded score before any input.
		showTotal();
	}

	void showTotal() {
		// Recomputes numPens, numBons and the totals first, because the lines below only display
		// them.
		working.fillOutCalculatedFields(MatchMGR.currentMatch, stage);
		((TextView)findViewById(R.id.missText)).setText(Integer.toString(working.misses));
		((TextView)findViewById(R.id.minSafetyPenText)).setText(Integer.toString(working.minorSafeties));
		((TextView)findViewById(R.id.penaltiesList)).setText(working.numPens + " (+" + working.totalPenalties + " sec)");
		((TextView)findViewById(R.id.bonusesList)).setText(working.numBons + " (-" + working.totalBonuses + " sec)");
		((TextView)findViewById(R.id.totalTime)).setText("Total Score: " + NumberUtils.roundDouble(2, working.totalTime));
	}

	boolean scoreHasChanged() {
		// With no stored score it compares against an empty score for this shooter, so opening the
		// screen and leaving without input counts as no change.
		return !StageScore.areSameStageScore(original != null ? original : new StageScore(null, working.shooterID), working);
	}

	void saveScore() {
		// This date decides which copy wins when devices merge scores during sync.
		working.modifiedDate = MatchMGR.getCurrentTimeGMT();
		working.fillOutCalculatedFields(MatchMGR.currentMatch, stage);
		// Replaces the stored score at its own position; a shooter without a score gets a new
		// entry at the end of the list.
		if (original != null)
			stage.stageScores.set(stage.stageScores.indexOf(original), working);
		else
			stage.stageScores.add(working);
		// Writes the scores of the whole current match, not only this stage.
		MatchMGR.currentMatch.writeMatchScoresAtomic();
		Match.setMatchCreationMode(false, MatchMGR.currentMatch.matchID);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Dialog 0, opened from onKeyDown when back is pressed with unsaved changes.
		builder.setMessage("There are unsaved changes. Are you sure you'd like to leave?")
			.setCancelable(false)
			.setPositiveButton("Save and Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveScore();
					finish();
				}
			})
			.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		return builder.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the back key while there are unsaved changes; otherwise the activity closes as
		// usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && scoreHasChanged()) {
			showDialog(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
