/*
 * Builds, edits and deletes stages and bonus targets through the stage list reached from the Match
 * tab, using the static screen helpers of ShooterJobsTest. Each test seeds the match through
 * Fixtures, walks the screens and checks the stage data reloaded from disk; the last test calls
 * the app's stage deletion directly.
 */
package com.alvatec.aces;

import static com.alvatec.aces.ShooterJobsTest.answer;
import static com.alvatec.aces.ShooterJobsTest.contextMenu;
import static com.alvatec.aces.ShooterJobsTest.follow;
import static com.alvatec.aces.ShooterJobsTest.open;
import static com.alvatec.aces.ShooterJobsTest.row;
import static com.alvatec.aces.ShooterJobsTest.text;
import static com.alvatec.aces.ShooterJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stage jobs, run from the Match tab, and the rule that a deleted stage takes its scores. */
@RunWith(RobolectricTestRunner.class)
public class StageJobsTest {

	static Match fromDisk() {
		// Reloads the saved match, so asserts check what was written rather than memory.
		return MatchMGR.loadMatch(MatchMGR.currentMatch.matchID);
	}

	@Test
	public void addStage() throws Exception {
		Fixtures.match("Wild Bunch", Match.matchType.Time_Plus_Points);
		ActivityStageList list = open(R.id.buildStages, ActivityStageList.class);
		// The "Add Stage" row is found by its shown text.
		text(list, "Add Stage").performClick();
		ActivityModifyStage form = follow(list, ActivityModifyStage.class);
		// A new stage is named "Stage 1" by default, and a Time Plus Points match shows the
		// stage-points field.
		assertEquals("Stage 1", ((TextView) form.findViewById(R.id.edit_stage_name)).getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.tppoints).getVisibility());
		type(form, R.id.edit_stage_name, "");
		// An empty name is refused with a dialog, and the form stays open.
		form.findViewById(R.id.Save_shooter).performClick();
		assertEquals("A stage name must be specified.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(form, R.id.edit_stage_name, "Stage 1");
		type(form, R.id.edit_stage_targCount, "12");
		type(form, R.id.edit_stage_tppoints, "150");
		form.findViewById(R.id.Save_shooter).performClick();
		assertTrue(form.isFinishing());
		Stage saved = fromDisk().matchStages.get(0);
		// Name, target count and maximum points are joined with '|' so one assert checks all
		// three.
		assertEquals("Stage 1|12|150", saved.stageName + "|" + saved.numTargets + "|" + saved.maxStagePoints);
	}

	@Test
	public void editStage() {
		Fixtures.stage("Stage 1", 10);
		ActivityStageList list = open(R.id.buildStages, ActivityStageList.class);
		row(list, 0).performClick();
		ActivityModifyStage form = follow(list, ActivityModifyStage.class);
		type(form, R.id.edit_stage_name, "Bank Job");
		type(form, R.id.edit_stage_targCount, "20");
		form.findViewById(R.id.Save_shooter).performClick();
		// The result is handed back to the list here, since Robolectric does not deliver it; after
		// that the list row shows the new name.
		shadowOf(list).receiveResult(form.getIntent(), 0, null);
		assertTrue(form.isFinishing());
		Stage saved = fromDisk().matchStages.get(0);
		assertEquals("Bank Job|20", saved.stageName + "|" + saved.numTargets);
		assertTrue(text(row(list, 0), "Bank Job") != null);
	}

	@Test
	public void editBonusTargets() {
		// The arguments after the target count seed the bonus targets, one per number; here two.
		Fixtures.stage("Stage 1", 10, 2, 3);
		ActivityStageList list = open(R.id.buildStages, ActivityStageList.class);
		row(list, 0).performClick();
		ActivityModifyStage form = follow(list, ActivityModifyStage.class);
		form.findViewById(R.id.edit_stage_bonusTarg).performClick();
		ActivityModifyBonusTarget targets = follow(form, ActivityModifyBonusTarget.class);
		// Row n shows bonus target n, starting at row 1, so the added third target is row 3.
		text(targets, "Add Bonus Target").performClick();
		ViewGroup third = (ViewGroup) row(targets, 3);
		// Clicking the points cell of the new target changes its value to 6.
		third.getChildAt(1).performClick();
		assertEquals("6", ((TextView) third.getChildAt(1)).getText().toString());
		((ViewGroup) row(targets, 1)).getChildAt(1).performLongClick();
		// The target in row 2 is removed outright after the confirm: the saved stage below has two
		// targets, not three.
		row(targets, 2).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Delivering the result back to the form refreshes its minimum-rounds line.
		shadowOf(form).receiveResult(targets.getIntent(), 0, null);
		assertEquals("Minimum Rounds: 12", ((TextView) form.findViewById(R.id.minRounds)).getText().toString());
		form.findViewById(R.id.Save_shooter).performClick();

		Stage saved = fromDisk().matchStages.get(0);
		assertEquals(2, saved.bonusTargets.size());
		// The remaining targets are worth 1 and 6.
		assertEquals("1,6", saved.bonusTargets.get(0).points + "," + saved.bonusTargets.get(1).points);
	}

	/** In Scoring Mode a deleted target is only flagged, so the hits stored by position stay put. */
	@Test
	public void deleteBonusTargetInScoringMode() {
		Shooter alpha = Fixtures.shooter("Alpha", "100", "Duelist", 1);
		Shooter bravo = Fixtures.shooter("Bravo", "101", "Duelist", 1);
		Fixtures.stage("Stage 1", 10, 2, 3, 4);
		// Each score gets a bonusTargetHits value before the match leaves build mode.
		Fixtures.score(0, alpha, 30, 0, 0).bonusTargetHits = 2;
		Fixtures.score(0, bravo, 30, 0, 0).bonusTargetHits = 1;
		// The scores are written before switching modes, so the saved file holds them.
		MatchMGR.currentMatch.writeMatchScoresAtomic();
		// Passing false moves the match into Scoring Mode.
		Match.setMatchCreationMode(false, MatchMGR.currentMatch.matchID);
		ActivityStageList list = open(R.id.buildStages, ActivityStageList.class);
		row(list, 0).performClick();
		ActivityModifyStage form = follow(list, ActivityModifyStage.class);
		form.findViewById(R.id.edit_stage_bonusTarg).performClick();
		ActivityModifyBonusTarget targets = follow(form, ActivityModifyBonusTarget.class);
		row(targets, 1).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The row stays, labelled with the "(DEL) " prefix.
		assertTrue(text(row(targets, 1), "(DEL) Bonus Target 1") != null);
		shadowOf(form).receiveResult(targets.getIntent(), 0, null);
		form.findViewById(R.id.Save_shooter).performClick();

		Stage saved = fromDisk().matchStages.get(0);
		// All three targets are still saved, the first one flagged.
		assertEquals(3, saved.bonusTargets.size());
		assertTrue(saved.bonusTargets.get(0).deleted);
		// Saving recomputes both totals from the same 30 raw seconds: 27 for the first score and
		// 30 for the second.
		assertEquals(27.0, saved.stageScores.get(0).totalTime, 0);
		assertEquals(30.0, saved.stageScores.get(1).totalTime, 0);
	}

	@Test
	public void deleteStage() {
		Fixtures.stage("Stage 1", 10);
		Fixtures.stage("Stage 2", 10);
		ActivityStageList list = open(R.id.buildStages, ActivityStageList.class);
		((ViewGroup) row(list, 2)).getChildAt(0).performLongClick();
		// Row 2 is the row after the two stages; a long-press on its first child opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Deleting the first stage through its context menu moves Stage 2 to index 0.
		contextMenu(row(list, 0), "Delete");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, fromDisk().matchStages.size());
		assertEquals("Stage 2", fromDisk().matchStages.get(0).stageName);
		// The adapter still counts two rows for one stage, so the extra row after the stages
		// stays.
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void deletedStageTakesItsScores() {
		Shooter alpha = Fixtures.shooter("Alpha", "100", "Duelist", 1);
		Fixtures.stage("Stage 1", 10);
		Fixtures.stage("Stage 2", 10);
		Fixtures.score(0, alpha, 20, 0, 0);
		// Calls the deletion directly, without any screen.
		Fixtures.app().deleteStagefromCurrMatch(0);
		Match saved = fromDisk();
		assertEquals("Stage 2", saved.matchStages.get(0).stageName);
		// The score recorded on the deleted stage does not move onto the stage that now has its
		// index.
		assertFalse(saved.matchStages.get(0).stageScores.size() > 0);
	}
}
