/*
 * Drives the scoring screens as a user would: Match tab, Enter Scores, stage list, posse list,
 * shooter list and score editor. Each screen is built from the intent the previous one started.
 * Setup makes a Time_Plus match with one stage and three Senior shooters: Alpha and Bravo in posse
 * 1, and Charlie in posse 0, listed as "No Posse". Tests enter scores and DQ/DNF, sort a posse,
 * undo a match DQ, add and move shooters, and check squad indexes. Several call
 * Fixtures.app().init to reload state and check what was saved.
 */
package com.alvatec.aces;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScoringJobsTest {
	Shooter alpha, bravo, charlie;

	@Before
	public void setUp() throws Exception {
		Fixtures.match("Club", Match.matchType.Time_Plus);
		Fixtures.stage("Stage 1", 10, 2);
		alpha = Fixtures.shooter("Alpha", "1", "Senior", 1);
		bravo = Fixtures.shooter("Bravo", "2", "Senior", 1);
		charlie = Fixtures.shooter("Charlie", "3", "Senior", 0);
	}

	/**
	 * Runs tasks posted to the main looper so clicks, dialogs and list updates take effect before
	 * the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails early if a different screen was started than the one the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Depth-first search that returns the first TextView whose whole text equals the string, or
	 * null when there is none; tests use null to assert that something is absent.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		View found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), text);
		return found;
	}

	/** Taps the clickable view that holds the text, as a finger on it would. */
	static void tap(View root, String text) {
		// Idles first so rows added by posted work are laid out before the search.
		idle();
		View view = find(root, text);
		// The matching text is often inside a list row, so the walk climbs to the nearest
		// clickable ancestor and clicks that.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	static ActivityScoresShootersList shooters(String posse) {
		ActivityMatch match = Robolectric.buildActivity(ActivityMatch.class).setup().get();
		match.findViewById(R.id.enterScores).performClick();
		ActivityScoresStagesList stages = next(match, ActivityScoresStagesList.class);
		tap(stages.getWindow().getDecorView(), "Stage 1");
		ActivityScoresSquadsList squads = next(stages, ActivityScoresSquadsList.class);
		// The posse label is as shown in the squads list, such as "Posse 1" or "No Posse".
		tap(squads.getWindow().getDecorView(), posse);
		return next(squads, ActivityScoresShootersList.class);
	}

	static ActivityScoresEditScores editor(ActivityScoresShootersList list, String alias) {
		tap(list.getWindow().getDecorView(), alias);
		return next(list, ActivityScoresEditScores.class);
	}

	static String total(Activity editor) {
		return ((TextView) editor.findViewById(R.id.totalTime)).getText().toString();
	}

	/** The child screen closes and the list gets its result. */
	static void back(ActivityScoresShootersList list, Activity child) {
		idle();
		assertTrue(child.isFinishing());
		// Robolectric does not return the child's result by itself, so the list's pending request
		// is answered with RESULT_OK and the list refreshes.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
	}

	static void pressBack(Activity activity) {
		// Sends both key-down and key-up, as a hardware back press would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void scoreAShooterOnAStage() throws Exception {
		// Creation mode is set on so the save below can be shown to clear it.
		Match.setMatchCreationMode(true, MatchMGR.currentMatch.matchID);
		ActivityScoresShootersList list = shooters("Posse 1");
		assertEquals(2, list.shootersInSquad.size());
		ActivityScoresEditScores editor = editor(list, "Alpha");
		((EditText) editor.findViewById(R.id.edit_scores_time0)).setText("20.5");
		editor.findViewById(R.id.missPlus).performClick();
		editor.findViewById(R.id.missPlus).performClick();
		editor.findViewById(R.id.procButton).performClick();
		tap(editor.findViewById(R.id.addBonsHere), "Hit");
		// Raw 20.5 with two misses, one procedural and one bonus hit gives 38.5, and the same
		// total shows in the list after saving.
		assertEquals("Total Score: 38.5", total(editor));
		editor.findViewById(R.id.save_button).performClick();
		back(list, editor);
		assertNotNull(find(list.getWindow().getDecorView(), "Total Score: 38.5"));
		assertFalse(MatchMGR.currentMatch.isMatchCreationMode());

		// Reloads from storage, so the following checks read what the save wrote, not the
		// in-memory score.
		Fixtures.app().init(Fixtures.app());
		StageScore saved = MatchMGR.getStageScoreForShooter(alpha.calculateShooterUUID(), 0);
		assertEquals(20.5, saved.rawTime, 0);
		assertEquals(2, saved.misses);
		assertEquals(1, saved.procedurals);
		assertEquals(1, saved.bonusTargetHits);
		assertEquals(38.5, saved.totalTime, 0);
	}

	@Test
	public void stageDqAndDnfFollowTheSdqRule() throws Exception {
		// With SDQ points on at 50, a DNF scores 50.0 and the list shows "DNF".
		MatchMGR.currentMatch.useSDQPoints = true;
		MatchMGR.currentMatch.sdqPoints = 50;
		ActivityScoresShootersList list = shooters("No Posse");
		ActivityScoresEditScores editor = editor(list, "Charlie");
		editor.findViewById(R.id.dnf).performClick();
		assertEquals("Total Score: 50.0", total(editor));
		editor.findViewById(R.id.save_button).performClick();
		back(list, editor);
		assertNotNull(find(list.getWindow().getDecorView(), "DNF"));

		// With SDQ points off, the second edit scores 80.0 and the list shows "DQ"; the stored
		// score holds the same 80.
		MatchMGR.currentMatch.useSDQPoints = false;
		editor = editor(list, "Charlie");
		editor.findViewById(R.id.dnf).performClick();
		editor.findViewById(R.id.sdq).performClick();
		assertEquals("Total Score: 80.0", total(editor));
		editor.findViewById(R.id.save_button).performClick();
		back(list, editor);
		assertNotNull(find(list.getWindow().getDecorView(), "DQ"));
		assertEquals(80, MatchMGR.getStageScoreForShooter(charlie.calculateShooterUUID(), 0).totalTime, 0);
	}

	@Test
	public void sortTheShootersOfAPosse() throws Exception {
		Fixtures.score(0, alpha, 30, 0, 0);
		Fixtures.score(0, bravo, 20, 0, 0);
		ActivityScoresShootersList list = shooters("Posse 1");
		// Before any sort choice Alpha, with 30, comes first; choosing Stage Time brings Bravo's
		// 20 first, and the ascending button flips the order back.
		assertEquals("Alpha", list.shootersInSquad.get(0).alias);
		list.findViewById(R.id.sortBy).performClick();
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Stage Time");
		assertEquals("Bravo", list.shootersInSquad.get(0).alias);
		list.findViewById(R.id.ascending).performClick();
		assertEquals("Alpha", list.shootersInSquad.get(0).alias);

		int before = alpha.randomOrder;
		list.findViewById(R.id.sortBy).performClick();
		((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Random").getParent()).findViewById(R.id.imageView).performClick();
		assertNotEquals(before, alpha.randomOrder);
		Shooter first = alpha.randomOrder > bravo.randomOrder ? alpha : bravo;
		assertSame(first, list.shootersInSquad.get(0));

		// Overwrites the sort settings in memory; the reload must bring back the saved random sort
		// and descending direction, along with the shooters' randomOrder.
		MatchMGR.scoresShooterListSort = "A";
		MatchMGR.scoresShooterListAscending = 1;
		Fixtures.app().init(Fixtures.app());
		assertEquals("R", MatchMGR.scoresShooterListSort);
		assertEquals(-1, MatchMGR.scoresShooterListAscending);
		assertEquals(alpha.randomOrder, MatchMGR.shooterForId(MatchMGR.currentMatch, alpha.calculateShooterUUID()).randomOrder);
		assertEquals(first.alias, shooters("Posse 1").shootersInSquad.get(0).alias);
	}

	@Test
	public void undoMatchDqLeadsToTheEditor() throws Exception {
		bravo.dq = true;
		java.util.Date dqSet = bravo.dqModified;
		ActivityScoresShootersList list = shooters("Posse 1");
		tap(list.getWindow().getDecorView(), "Bravo");
		ActivityScoresEditScoresDisqualified dq = next(list, ActivityScoresEditScoresDisqualified.class);
		// Undoing the match DQ goes through a confirm dialog; its positive button leads to the
		// normal score editor for the same stage and shooter.
		dq.findViewById(R.id.mdq).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ActivityScoresEditScores editor = next(dq, ActivityScoresEditScores.class);
		assertEquals("Stage 1 - Bravo", ((TextView) editor.findViewById(R.id.stage)).getText().toString());
		// The DQ change timestamp must be a new Date object, and after a reload Bravo is no longer
		// match-disqualified.
		assertNotSame(dqSet, bravo.dqModified);
		Fixtures.app().init(Fixtures.app());
		assertFalse(MatchMGR.isMDQCurrentMatch(bravo.calculateShooterUUID()));
	}

	@Test
	public void addAWalkOnToThePosse() throws Exception {
		ActivityScoresShootersList list = shooters("Posse 1");
		// Scrolls the list to position 3 first so the row can be found and tapped.
		list.allShooters.setSelection(3);
		tap(list.getWindow().getDecorView(), "Add a Walk-On");
		ActivityModifyShooter walkOn = next(list, ActivityModifyShooter.class);
		((EditText) walkOn.findViewById(R.id.shooter_alias)).setText("Able");
		walkOn.findViewById(R.id.save_shooter_return).performClick();
		back(list, walkOn);
		assertEquals(3, list.shootersInSquad.size());
		Shooter added = list.shootersInSquad.get(0);
		// The walk-on is listed first in the posse, flagged as a walk-on and placed in posse 1.
		assertEquals("Able", added.alias);
		assertTrue(added.walkOn);
		assertEquals(1, added.posse);
	}

	/** "Move Shooter to this Posse" lists the others and moves the one tapped, scores and all. */
	@Test
	public void moveAShooterToThisPosse() throws Exception {
		Fixtures.score(0, charlie, 15, 0, 0);
		ActivityScoresShootersList list = shooters("Posse 1");
		list.allShooters.setSelection(2);
		tap(list.getWindow().getDecorView(), "Move Shooter to this Posse");
		ActivityMoveShooterToSquad move = next(list, ActivityMoveShooterToSquad.class);
		// Alpha is already in this posse, so the move screen does not offer him; Charlie appears
		// with his current posse number 0.
		assertNull(find(move.getWindow().getDecorView(), "Alpha (Posse 1)"));
		tap(move.getWindow().getDecorView(), "Charlie (Posse 0)");
		back(list, move);
		assertEquals(3, list.shootersInSquad.size());
		// Charlie's Stage 1 score of 15 moves with him into posse 1.
		assertNotNull(find(list.getWindow().getDecorView(), "Total Score: 15.0"));

		Fixtures.app().init(Fixtures.app());
		Shooter moved = MatchMGR.currentMatch.allShooters().get(2);
		assertEquals(1, moved.posse);
		assertFalse(MatchMGR.hasZeroSquadShooters());
		// After the move no shooter is left without a squad, and Charlie's posse change time is
		// later than Alpha's.
		assertTrue(moved.posseModified.after(alpha.posseModified));
	}

	@Test
	public void squadIndexes() throws Exception {
		// Delta is deleted, so his posse 7 is not counted: only squads 1 and 3 remain, in
		// ascending order.
		Fixtures.shooter("Delta", "4", "Senior", 7).deleted = true;
		Fixtures.shooter("Echo", "5", "Senior", 3);
		MatchMGR app = Fixtures.app();
		assertEquals(2, app.getAllSquads().size());
		assertEquals(3, app.getAllSquads().get(1).squadNumber);
		// Index -1 covers all four shooters still in the match, and index -2 covers only those in
		// posse 0, here Charlie.
		assertEquals(4, app.getSquadForIndex(-1).shootersIDInSquad.size());
		assertEquals(charlie.calculateShooterUUID(), app.getSquadForIndex(-2).shootersIDInSquad.get(0));
		assertEquals(1, app.getSquadForIndex(-2).shootersIDInSquad.size());
		assertEquals(4, app.getSquadForIndex(3).shootersIDInSquad.size());
		assertTrue(MatchMGR.hasZeroSquadShooters());
		charlie.posse = 2;
		// Moving Charlie out of posse 0 clears the check for shooters with no squad, and index 0
		// then gives squad 1.
		assertFalse(MatchMGR.hasZeroSquadShooters());
		assertEquals(1, app.getSquadForIndex(0).squadNumber);
	}

	@Test
	public void sdqRuleWithAndWithoutSdqPoints() {
		Stage stage = MatchMGR.currentMatch.matchStages.get(0);
		StageScore score = new StageScore(null, alpha.calculateShooterUUID());
		score.rawTime = 12;
		score.stagedq = true;
		// A stage DQ overrides the raw 12; without SDQ points the total becomes 80.
		score.fillOutCalculatedFields(MatchMGR.currentMatch, stage);
		assertEquals(80, score.totalTime, 0);
		MatchMGR.currentMatch.useSDQPoints = true;
		MatchMGR.currentMatch.sdqPoints = 75;
		// fillOutCalculatedFields must run again to pick up the match's SDQ setting, which then
		// gives the 75 SDQ points.
		score.fillOutCalculatedFields(MatchMGR.currentMatch, stage);
		assertEquals(75, score.totalTime, 0);
	}

	@Test
	public void backWithUnsavedChangesAsks() {
		ActivityScoresShootersList list = shooters("Posse 1");
		ActivityScoresEditScores editor = editor(list, "Alpha");
		// With nothing changed, back closes the editor without asking.
		pressBack(editor);
		assertTrue(editor.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		editor = editor(list, "Alpha");
		editor.findViewById(R.id.minSafetyPenPlus).performClick();
		pressBack(editor);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertNull(MatchMGR.getStageScoreForShooter(alpha.calculateShooterUUID(), 0));
	}
}
