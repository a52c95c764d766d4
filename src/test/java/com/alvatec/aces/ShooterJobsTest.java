/*
 * Drives the shooter screens reached from the Match tab under Robolectric. Static helpers at the
 * top build each activity from the intent its predecessor started, find views by their exact shown
 * text, tap list rows and context-menu items, and answer dialogs. The tests chain these helpers to
 * add, edit, merge, delete and sort shooters and to edit categories. Results are checked mostly
 * against the match reloaded from disk, or after the app re-runs init where a setting must
 * persist. StageJobsTest imports these helpers statically, and several of them idle the main
 * looper so posted dialog and list work has run before the next step reads the screen.
 */
package com.alvatec.aces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shooter jobs, run from the Match tab, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShooterJobsTest {

	/**
	 * Runs every task queued on the main looper; dialogs, menus and list layout posted there are
	 * not seen by the test until this runs.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the screen that the activity started last, after checking which one it is. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the oldest started intent not yet taken, so each started
		// screen can be followed only once; the class-name check fails the test early if a tap
		// opened a different screen.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// setup() carries the new activity through create, start and resume with the captured
		// intent, so it sees the extras the app passed.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Taps a row of the Match tab's menu and builds the screen it opens. */
	static <T extends Activity> T open(int menuRow, Class<T> screen) {
		// A fresh Match tab is built on every call, so the screen it opens never shares an
		// instance with one from an earlier call.
		ActivityMatch match = Robolectric.buildActivity(ActivityMatch.class).setup().get();
		match.findViewById(menuRow).performClick();
		return follow(match, screen);
	}

	/** Opens the shooter list from the Match tab and taps one of its buttons. */
	static <T extends Activity> T fromShooterList(int button, Class<T> screen) {
		ActivityShooterList list = open(R.id.editSHOOTERS, ActivityShooterList.class);
		list.findViewById(button).performClick();
		return follow(list, screen);
	}

	/** The view under root that shows exactly this text. */
	static View text(View root, String text) {
		// Depth-first: the root is checked before its children, and the first exact match in child
		// order wins; a partial match never counts.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = text(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		// Null when nothing under root shows the text, so callers that click the result fail with
		// a NullPointerException.
		return null;
	}

	static View text(Activity screen, String text) {
		return text(screen.getWindow().getDecorView(), text);
	}

	static View row(Activity screen, int position) {
		// Idles first so the ListView has laid out its rows; getChildAt counts visible child
		// views, which line up with adapter positions only while the list is unscrolled.
		idle();
		return ((ListView) screen.findViewById(R.id.list)).getChildAt(position);
	}

	/** Long-presses the view and picks the item of the context menu that opens. */
	static void contextMenu(View view, String item) {
		view.performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Every item whose title equals the wanted one is clicked; if none matches, nothing is
		// clicked and the later asserts fail.
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
			if (((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString().equals(item))
				shadowOf(menu).clickOnItem(i);
		// Idles again so the confirm dialog that the chosen item opens, if any, is the latest one
		// when answer() runs.
		idle();
	}

	static void answer(int button) {
		// Clicks a button, such as DialogInterface.BUTTON_POSITIVE, of whichever alert dialog was
		// shown last, so this must follow the step that opened that dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static void back(Activity screen) {
		// Sends only a key-down event; the tests use this to leave the categories screen through
		// its back handling.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Sets the whole text at once rather than key by key, so the field sees one change.
	 */
	static void type(Activity screen, int field, String value) {
		((TextView) screen.findViewById(field)).setText(value);
	}

	static String aliases() {
		// Joins aliases in the current match's list order with a trailing comma after each, e.g.
		// "Alpha,Bravo,Charlie,"; the sort buttons reorder this list, so the string shows the
		// sort.
		String shown = "";
		for (Shooter s : MatchMGR.currentMatch.allShooters())
			shown += s.alias + ",";
		return shown;
	}

	static Match fromDisk() {
		// Reloads the current match by its ID, so asserts see what was saved rather than the
		// in-memory copy.
		return MatchMGR.loadMatch(MatchMGR.currentMatch.matchID);
	}

	@Test
	public void browseAndSortShooters() throws Exception {
		// Created in the order Charlie, Alpha, Bravo, so the alphabetical order and the insertion
		// order differ.
		Fixtures.shooter("Charlie", "1", "Duelist", 0);
		Fixtures.shooter("Alpha", "2", "Duelist", 0);
		Fixtures.shooter("Bravo", "3", "Duelist", 0);
		ActivityShooterList list = open(R.id.editSHOOTERS, ActivityShooterList.class);
		// The list opens sorted by alias, ascending.
		assertEquals("Alpha,Bravo,Charlie,", aliases());
		assertNotNull(text(row(list, 0), "Alpha"));

		// Toggling the direction reverses the order.
		list.findViewById(R.id.ascending).performClick();
		assertEquals("Charlie,Bravo,Alpha,", aliases());
		list.findViewById(R.id.sortBy).performClick();
		// Choosing None keeps the descending direction, so the shooters come back in reverse
		// creation order: Bravo, Alpha, Charlie.
		text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "None").performClick();
		assertEquals("Bravo,Alpha,Charlie,", aliases());

		// Re-running init reloads the settings, so the sort key "N" and direction -1 must have
		// been saved, not just held in memory.
		Fixtures.app().init(Fixtures.app());
		assertEquals("N", MatchMGR.shooterListSort);
		assertEquals(-1, MatchMGR.shooterListAscending);
	}

	@Test
	public void addShooter() {
		ActivityShooterList list = open(R.id.editSHOOTERS, ActivityShooterList.class);
		list.findViewById(R.id.addShooter).performClick();
		ActivityModifyShooter form = follow(list, ActivityModifyShooter.class);
		type(form, R.id.shooter_alias, "Dusty Rhodes");
		type(form, R.id.sassNumber, "12345");
		type(form, R.id.shooter_first_name, "Dan");
		type(form, R.id.shooter_last_name, "Rhodes");
		type(form, R.id.shooter_email, "dan@example.com");
		type(form, R.id.shooter_phone, "5551234");
		type(form, R.id.shooter_squad_spinner, "3");
		// The second value does not fit an int; the saved posse of 3 below shows the form keeps
		// the last value it could read.
		type(form, R.id.shooter_squad_spinner, "99999999999");
		((Spinner) form.findViewById(R.id.shooter_state_spinner)).setSelection(Shooter.statesString.indexOf("TX") / 3);
		form.findViewById(R.id.shooter_lady).performClick();
		form.findViewById(R.id.shooter_dq).performClick();
		form.findViewById(R.id.categoryRow).performClick();
		ActivitySelectCategory pick = follow(form, ActivitySelectCategory.class);
		text(pick, "Gunfighter").performClick();
		// Robolectric does not hand results between activities by itself, so the picker's result
		// code and intent are delivered to the form here.
		shadowOf(form).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		form.findViewById(R.id.isAWalkOn).performClick();
		// The walk-on ID joins the SASS number and the lowercased category: 12345 and Gunfighter
		// give "12345-gunfighter".
		assertEquals("12345-gunfighter", ((TextView) form.findViewById(R.id.walkOnID)).getText().toString());
		form.findViewById(R.id.save_shooter_return).performClick();
		assertTrue(form.isFinishing());

		Shooter saved = fromDisk().allShooters().get(0);
		// All fields are joined with '|' so one assert reports any mismatch; the last three are
		// the lady, DQ and walk-on flags, each toggled once above.
		assertEquals("Dusty Rhodes|12345|Dan|Rhodes|dan@example.com|5551234|3|TX|Gunfighter|true|true|true",
				saved.alias + "|" + saved.sassNumber + "|" + saved.firstName + "|" + saved.lastName + "|" + saved.email + "|"
						+ saved.phone + "|" + saved.posse + "|" + saved.state + "|" + saved.category + "|" + saved.lady + "|"
						+ saved.dq + "|" + saved.walkOn);
		// Saving also records the shooter in the history list, keyed by alias.
		assertEquals("12345", MatchMGR.shooterHistoryList.get("Dusty Rhodes").sassNumber);

		list.findViewById(R.id.addShooter).performClick();
		form = follow(list, ActivityModifyShooter.class);
		type(form, R.id.shooter_alias, "Kid Curry");
		// "Add another" finishes this form and starts a new one.
		form.findViewById(R.id.save_shooter_add_another).performClick();
		assertTrue(form.isFinishing());
		// The new form gets no extras, so it opens empty rather than as an edit of the shooter
		// just saved.
		assertNull(follow(form, ActivityModifyShooter.class).getIntent().getExtras());
		assertEquals(2, fromDisk().allShooters().size());
	}

	@Test
	public void pickAndForgetShootersFromHistory() throws Exception {
		// The history entry is placed straight into the map, with posse 4, without going through
		// any screen.
		Shooter earlier = new Shooter(0);
		earlier.alias = "Dusty Rhodes";
		earlier.sassNumber = "12345";
		earlier.email = "dan@example.com";
		earlier.posse = 4;
		MatchMGR.shooterHistoryList.put(earlier.alias, earlier);
		ActivityModifyShooter form = fromShooterList(R.id.addShooter, ActivityModifyShooter.class);

		// A lowercase fragment of the stored alias is enough to bring up the suggestion.
		type(form, R.id.shooter_alias, "dus");
		text(form.findViewById(R.id.aliasAC), "Dusty Rhodes").performClick();
		// Picking the suggestion fills alias, SASS number and email from history, but the squad
		// shows 0 instead of the stored 4, so the posse is not carried over.
		assertEquals("Dusty Rhodes|12345|dan@example.com|0", ((TextView) form.findViewById(R.id.shooter_alias)).getText() + "|"
				+ ((TextView) form.findViewById(R.id.sassNumber)).getText() + "|"
				+ ((TextView) form.findViewById(R.id.shooter_email)).getText() + "|"
				+ ((TextView) form.findViewById(R.id.shooter_squad_spinner)).getText());

		// Part of the SASS number brings the same entry up among the number suggestions.
		type(form, R.id.sassNumber, "123");
		// A long-press on a suggestion asks to forget it; the positive answer removes the entry.
		text(form.findViewById(R.id.sassAC), "Dusty Rhodes").performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// After init reloads, the history is still empty, so the removal was saved.
		Fixtures.app().init(Fixtures.app());
		assertTrue(MatchMGR.shooterHistoryList.isEmpty());
	}

	@Test
	public void editShooterIntoDuplicateMerges() {
		// Alpha and Bravo each get one score, on different stages.
		Shooter alpha = Fixtures.shooter("Alpha", "100", "Duelist", 1);
		Shooter bravo = Fixtures.shooter("Bravo", "200", "Duelist", 2);
		Fixtures.stage("Stage 1", 10);
		Fixtures.stage("Stage 2", 10);
		Fixtures.score(0, alpha, 20, 0, 0);
		Fixtures.score(1, bravo, 30, 0, 0);
		ActivityShooterList list = open(R.id.editSHOOTERS, ActivityShooterList.class);
		// Row 1 is Bravo, since the list is sorted by alias.
		row(list, 1).performClick();
		ActivityModifyShooter form = follow(list, ActivityModifyShooter.class);
		// Giving Bravo Alpha's SASS number makes its ID clash with Alpha's "100-duelist";
		// confirming the dialog that follows merges the two.
		type(form, R.id.sassNumber, "100");
		form.findViewById(R.id.save_shooter_return).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Alpha's record is gone and Bravo remains, now under the shared ID.
		assertEquals("Bravo,", aliases());
		Match saved = fromDisk();
		assertEquals(1, saved.allShooters().size());
		// Both stages' scores, one from each original shooter, now carry the merged ID.
		assertEquals("100-duelist", saved.matchStages.get(0).stageScores.get(0).shooterID);
		assertEquals("100-duelist", saved.matchStages.get(1).stageScores.get(0).shooterID);

		row(list, 0).performClick();
		form = follow(list, ActivityModifyShooter.class);
		type(form, R.id.shooter_first_name, "Bob");
		form.findViewById(R.id.save_shooter_return).performClick();
		Shooter edited = MatchMGR.currentMatch.allShooters().get(0);
		for (Stage stage : MatchMGR.currentMatch.matchStages) {
			// After the edit, each score's shooterID equals the recomputed UUID and its shooter
			// field is the same object, so scores stay linked to the edited record.
			assertEquals(edited.calculateShooterUUID(), stage.stageScores.get(0).shooterID);
			assertSame(edited, stage.stageScores.get(0).shooter);
		}
	}

	@Test
	public void deleteShooterAndUndo() throws Exception {
		Fixtures.match("Scoring", Match.matchType.Time_Plus);
		Fixtures.shooter("Alpha", "100", "Duelist", 1);
		ActivityShooterList list = open(R.id.editSHOOTERS, ActivityShooterList.class);
		// Delete through the row's context menu, then confirm.
		contextMenu(row(list, 0), "Delete");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting only flags the shooter; the record stays in the saved match.
		assertTrue(fromDisk().allShooters().get(0).deleted);
		// The row label gains a "(DEL) " prefix.
		assertNotNull(text(row(list, 0), "(DEL) Alpha"));

		// Undo Delete on the same row clears the flag, and the shooter counts as active again.
		contextMenu(row(list, 0), "Undo Delete");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(fromDisk().allShooters().get(0).deleted);
		assertEquals(1, MatchMGR.currentMatch.allActiveShooters().size());
	}

	/** The row of the categories screen that shows the category. */
	static ViewGroup category(Activity screen, String name) {
		// Finds the label with that exact text in the list and returns its parent row; the tests
		// treat child 0 as the checkbox, child 1 as the name and child 2 as the abbreviation.
		return (ViewGroup) text(screen.findViewById(R.id.list), name).getParent();
	}

	@Test
	public void editCategories() throws Exception {
		Fixtures.match("Cats", Match.matchType.Time_Plus);
		ActivityShooterList list = open(R.id.editSHOOTERS, ActivityShooterList.class);
		list.findViewById(R.id.editDivisions).performClick();
		ActivityModifyCategories cats = follow(list, ActivityModifyCategories.class);
		((CheckBox) category(cats, "Buckaroo").getChildAt(0)).setChecked(false);
		((TextView) category(cats, "Duelist").getChildAt(2)).setText("DU");
		text(cats, "Add New Category").performClick();
		// Adding a category puts its row at child index 35 of the list, where it is ticked and
		// named.
		ViewGroup added = (ViewGroup) ((ViewGroup) cats.findViewById(R.id.list)).getChildAt(35);
		((CheckBox) added.getChildAt(0)).setChecked(true);
		((TextView) added.getChildAt(1)).setText("Wild Bunch");
		// Going back leaves the screen and saves the categories.
		back(cats);

		// Starts with a comma so every abbreviation is enclosed in commas, and a check for ",B,"
		// cannot match inside a longer abbreviation.
		String saved = ",";
		for (shooterCategory cat : fromDisk().categories)
			saved += cat.abbreviation + ",";
		// The unticked Buckaroo is left out of the saved categories.
		assertFalse(saved.contains(",B,"));
		// Duelist keeps its new abbreviation, and the added category, given only a name, is
		// expected to carry "WB".
		assertTrue(saved.contains(",DU,") && saved.contains(",WB,"));
		Fixtures.app().init(Fixtures.app());
		ArrayList<shooterCategory> forNewMatch = new ArrayList<shooterCategory>();
		// The category history for a new Time Plus match, rebuilt after init, should hold 34
		// entries including the added one; the probe has only its name set, so contains relies on
		// equality by name.
		MatchMGR.initTimePlusCategoryHistory(forNewMatch);
		shooterCategory wildBunch = new shooterCategory();
		wildBunch.name = "Wild Bunch";
		assertEquals(34, forNewMatch.size());
		assertTrue(forNewMatch.contains(wildBunch));

		list.findViewById(R.id.editDivisions).performClick();
		// Opening the screen and finishing it without going back must leave the saved state
		// unchanged.
		follow(list, ActivityModifyCategories.class).finish();
		list.findViewById(R.id.editDivisions).performClick();
		cats = follow(list, ActivityModifyCategories.class);
		// Buckaroo is still unticked when the screen reopens, so the state came from the saved
		// match.
		assertFalse(((CheckBox) category(cats, "Buckaroo").getChildAt(0)).isChecked());
		((CheckBox) category(cats, "Buckaroo").getChildAt(0)).setChecked(true);
		back(cats);
		// Ticking Buckaroo again and going back saves 35 categories.
		assertEquals(35, fromDisk().categories.size());
	}

	// Rules

	@Test
	public void emptyAliasAndDuplicateAreRefused() {
		// Alpha already holds SASS number 100.
		Fixtures.shooter("Alpha", "100", "B-Western", 1);
		ActivityModifyShooter form = fromShooterList(R.id.addShooter, ActivityModifyShooter.class);
		// Saving with no alias is refused with a dialog.
		form.findViewById(R.id.save_shooter_return).performClick();
		assertEquals("You must specify an alias.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(form, R.id.shooter_alias, "Copy");
		type(form, R.id.sassNumber, "100");
		// A second shooter with the same SASS number is refused with a toast; the form stays open
		// and nothing more is saved.
		form.findViewById(R.id.save_shooter_return).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Creation was cancelled."));
		assertFalse(form.isFinishing());
		assertEquals(1, fromDisk().allShooters().size());
	}

	@Test
	public void mergeKeepsTheNewerScoreOfAStage() {
		Shooter alpha = Fixtures.shooter("Alpha", "100", "Duelist", 1);
		Shooter bravo = Fixtures.shooter("Bravo", "200", "Duelist", 1);
		Fixtures.stage("Stage 1", 10);
		// Alpha's score is dated at the epoch, so Bravo's, made later, is the newer one.
		Fixtures.score(0, alpha, 20, 0, 0).modifiedDate = new java.util.Date(0);
		Fixtures.score(0, bravo, 30, 0, 0);
		// The shooter merge and the score merge are separate calls; the score merge moves scores
		// from Bravo's ID to Alpha's.
		MatchMGR.mergeShooters(0, bravo, 1);
		MatchMGR.mergeShooterScores("200-duelist", "100-duelist");
		ArrayList<StageScore> scores = fromDisk().matchStages.get(0).stageScores;
		assertEquals(1, scores.size());
		// One score is left, with Bravo's newer time of 30 but Alpha's ID.
		assertEquals(30.0, scores.get(0).rawTime, 0);
		assertEquals("100-duelist", scores.get(0).shooterID);
	}

	@Test
	public void categoryInUseStaysTicked() {
		Fixtures.shooter("Alpha", "100", "Duelist", 1);
		ActivityModifyCategories cats = fromShooterList(R.id.editDivisions, ActivityModifyCategories.class);
		CheckBox duelist = (CheckBox) category(cats, "Duelist").getChildAt(0);
		// Unticking a category that a shooter uses is undone at once and explained by a toast.
		duelist.setChecked(false);
		assertTrue(duelist.isChecked());
		assertEquals("One or more shooters is currently using that division.", ShadowToast.getTextOfLatestToast());
	}
}
