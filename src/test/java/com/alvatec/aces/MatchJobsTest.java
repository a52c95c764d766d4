/*
 * Drives the Match tab's screens under Robolectric: the start tabs, adding and editing matches,
 * switching and deleting them in the list, the master-mode lock, and the per-match password
 * screen. Screens are opened from the Intent the previous screen asked for (next), and dialogs are
 * answered through the latest AlertDialog (answer). restart() drops MatchMGR's static match state
 * and runs onCreate again, so a check after it reads only what was saved to disk. settle() waits
 * out background tasks whose results are posted to the main looper.
 */
package com.alvatec.aces;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Builds the activity through setup() and returns it. A null Intent lets Robolectric
		// supply a default one.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen that the activity asked for last. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Fails unless the latest request targets the given class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	static AlertDialog answer(int button) {
		// Presses a button on the most recent dialog and idles the looper so its handler runs. The
		// dialog is returned so its message can still be read afterwards.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Waits for an AsyncTask's work and the posts that follow it. */
	static void settle() throws InterruptedException {
		// Fifty rounds of 20 ms sleep, about 1 second, each followed by running posted main-looper
		// work.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ActivityMatchList matchList() {
		ActivityMatch match = start(ActivityMatch.class, null);
		match.findViewById(R.id.changeMatches).performClick();
		ActivityMatchList list = next(match, ActivityMatchList.class);
		// populateItems lays out the rows, so getChildAt below finds them.
		shadowOf((ListView) list.findViewById(R.id.list)).populateItems();
		return list;
	}

	static View row(ActivityMatchList list, int position) {
		// getChildAt counts the laid-out children, which here start at the list's first row.
		return ((ListView) list.findViewById(R.id.list)).getChildAt(position);
	}

	static ActivityModifyMatch addMatchForm() {
		ActivityMatchList list = matchList();
		((ViewGroup) row(list, MatchMGR.allMatchNames.size())).getChildAt(0).performClick();
		return next(list, ActivityModifyMatch.class);
	}

	static void restart() {
		// Clears the in-memory match state, so onCreate has to read every match back from disk.
		MatchMGR.currentMatch = null;
		MatchMGR.allMatchIDs.clear();
		Fixtures.app().onCreate();
	}

	@Test
	public void startShowsTheCurrentMatchOpensToolsAndAsksBeforeLeaving() {
		ActivityTabs tabs = start(ActivityTabs.class, null);
		// Reads the Intent behind the "match" tab and opens that screen directly.
		Intent matchTab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("match")).getContentAsIntent();
		ActivityMatch match = start(ActivityMatch.class, matchTab);
		assertEquals(MatchMGR.currentMatch.matchName, ((TextView) match.findViewById(R.id.match_name)).getText().toString());

		Intent toolsTab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("tools")).getContentAsIntent();
		ActivitySync tools = start(ActivitySync.class, toolsTab);
		assertEquals(View.VISIBLE, tools.findViewById(R.id.importace).getVisibility());

		// Back on the match screen asks before leaving. The screen only finishes after the
		// positive answer.
		match.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(match.isFinishing());
		assertEquals("Are you sure that you'd like to exit ACES?", message(answer(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(match.isFinishing());
	}

	@Test
	public void addMatchSavesItsSettingsAndRefusesAnEmptyName() {
		ActivityModifyMatch form = addMatchForm();
		// Saving with no name shows a message and keeps the form open.
		form.findViewById(R.id.save).performClick();
		assertEquals("Match name cannot be empty.", message(ShadowAlertDialog.getLatestAlertDialog()));

		((EditText) form.findViewById(R.id.matchName)).setText("Spring Shoot");
		((Spinner) form.findViewById(R.id.scoreType)).setSelection(1);
		((Spinner) form.findViewById(R.id.sdqType)).setSelection(1);
		((EditText) form.findViewById(R.id.sdqPoints)).setText("80");
		((ToggleButton) form.findViewById(R.id.secureMatchToggle)).setChecked(true);
		((EditText) form.findViewById(R.id.pass)).setText("sesame");
		((EditText) form.findViewById(R.id.passConfirm)).setText("sesam");
		// Back with unsaved edits shows a dialog. After its positive answer the form is still
		// open, with the confirm field still differing from the password.
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.passConfirm)).setText("sesame");
		form.findViewById(R.id.save).performClick();

		assertTrue(form.isFinishing());
		// Checks the saved files rather than the in-memory match.
		restart();
		Match added = MatchMGR.currentMatch;
		assertEquals("Spring Shoot", added.matchName);
		assertEquals(Match.matchType.Time_Plus_Points, added.matchtype);
		assertTrue(added.useSDQPoints);
		assertEquals(80.0, added.sdqPoints, 0);
		assertTrue(added.secure);
		// The stored hash is md5 of the password followed by the match ID.
		assertEquals(MatchMGR.md5("sesame" + added.matchID), added.signalHash);
		assertEquals("sesame", added.signalPlain);
		assertFalse(added.categories.isEmpty());
	}

	@Test
	public void editMatchSavesChangesAndClosesWithoutAskingWhenNothingChanged() throws Exception {
		Fixtures.match("Old Name", Match.matchType.Time_Plus);
		ActivityMatchList list = matchList();
		list.editMatch(MatchMGR.currMatchIndex);
		ActivityModifyMatch form = next(list, ActivityModifyMatch.class);
		// Back with nothing changed closes without a dialog.
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) form.findViewById(R.id.matchName)).setText("New Name");
		form.findViewById(R.id.save).performClick();
		assertEquals("New Name", MatchMGR.currentMatch.matchName);
		assertEquals("New Name", MatchMGR.allMatchNames.get(MatchMGR.currMatchIndex));
		// The new name must appear in memory, in the list of names and in the file on disk.
		assertEquals("New Name", Match.getNameOfMatch(MatchMGR.currentMatch.matchID));
	}

	@Test
	public void switchingAndDeletingMatchesInTheList() throws Exception {
		String first = MatchMGR.currentMatch.matchID;
		Fixtures.match("Second", Match.matchType.Time_Plus);
		ActivityMatchList list = matchList();
		((ViewGroup) row(list, MatchMGR.allMatchNames.size())).getChildAt(0).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		row(list, MatchMGR.allMatchIDs.indexOf(first)).performClick();
		// The switch finishes on a background task, so the test waits before checking.
		settle();
		assertEquals(first, MatchMGR.currentMatch.matchID);

		int second = MatchMGR.allMatchNames.indexOf("Second");
		// The dialog id is the match's index in the list.
		list.showDialog(second);
		assertEquals("Are you sure you want to delete the match: \"Second\"?", message(answer(DialogInterface.BUTTON_POSITIVE)));
		// Only the first match is left, and it stays current.
		assertEquals(1, MatchMGR.allMatchIDs.size());
		assertEquals(first, MatchMGR.currentMatch.matchID);
		restart();
		assertEquals(1, MatchMGR.allMatchIDs.size());
	}

	@Test
	public void masterModeUnlocksOnlyWithTheRightPassword() throws Exception {
		Match secure = Fixtures.match("Secure", Match.matchType.Time_Plus);
		secure.secure = true;
		secure.signalHash = MatchMGR.md5("sesame" + secure.matchID);
		ActivityMatch match = start(ActivityMatch.class, null);

		match.findViewById(R.id.editSHOOTERS).performClick();
		// While the match is locked, the shooters button starts nothing.
		assertNull(shadowOf(match).getNextStartedActivity());
		match.findViewById(R.id.lockButton).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("wrong");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(MatchMGR.currentMatch.masterUnlocked);

		match.findViewById(R.id.lockButton).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("sesame");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(MatchMGR.currentMatch.masterUnlocked);
		match.findViewById(R.id.editSHOOTERS).performClick();
		next(match, ActivityShooterList.class);
		restart();
		// The unlocked state is saved and survives a restart.
		assertTrue(MatchMGR.currentMatch.masterUnlocked);
	}

	@Test
	public void setMatchPasswordScreenSetsThePassword() throws Exception {
		String id = MatchMGR.currentMatch.matchID;
		// The screen picks its match by the "matchuuid" extra, not by the current match.
		ActivitySetMatchPassword screen = start(ActivitySetMatchPassword.class,
				new Intent(Fixtures.app(), ActivitySetMatchPassword.class).putExtra("matchuuid", id));
		((EditText) screen.findViewById(R.id.password)).setText("sesame");
		((EditText) screen.findViewById(R.id.confirm)).setText("sesame");
		screen.findViewById(R.id.submit).performClick();
		settle();
		assertTrue(screen.isFinishing());
		restart();
		assertEquals(MatchMGR.md5("sesame" + id), MatchMGR.currentMatch.signalHash);
		assertEquals("sesame", MatchMGR.currentMatch.signalPlain);
	}

	/** The form and the password screen act on their own match, not on the current one. */
	@Test
	public void formAndPasswordScreenActOnTheirOwnMatch() throws Exception {
		String alpha = Fixtures.match("Alpha", Match.matchType.Time_Plus).matchID;
		Match bravo = Fixtures.match("Bravo", Match.matchType.Time_Plus);
		bravo.secure = true;
		bravo.signalPlain = "bravo123";
		bravo.signalHash = MatchMGR.md5("bravo123" + bravo.matchID);
		bravo.writeMatchDefAtomic();
		bravo.writeMatchPrefAtomic();
		// The current match, the last one made, is set insecure. Cancelling a secure toggle on the
		// add form must leave it so.
		MatchMGR.currentMatch.secure = false;
		ActivityModifyMatch form = addMatchForm();
		((ToggleButton) form.findViewById(R.id.secureMatchToggle)).setChecked(true);
		form.findViewById(R.id.cancel).performClick();
		assertFalse(MatchMGR.currentMatch.secure);
		MatchMGR.currentMatch.secure = true;

		ActivityMatchList list = matchList();
		list.editMatch(MatchMGR.allMatchIDs.indexOf(alpha));
		form = next(list, ActivityModifyMatch.class);
		// The form shows Alpha's own unsecured state and an empty password, though the current
		// match is secure.
		assertFalse(((ToggleButton) form.findViewById(R.id.secureMatchToggle)).isChecked());
		assertEquals("", ((EditText) form.findViewById(R.id.pass)).getText().toString());
		((EditText) form.findViewById(R.id.matchName)).setText("Alpha 2");
		form.findViewById(R.id.save).performClick();
		assertFalse(MatchMGR.loadMatch(alpha).secure);
		// Unsecured, the hash is md5 of the ID alone, the same as md5 of an empty password plus
		// the ID.
		assertEquals(MatchMGR.md5(alpha), MatchMGR.loadMatch(alpha).signalHash);

		// "alpha1" secures the match. An empty password asks first, and after the positive answer
		// it leaves the match unsecured with hash md5(alpha).
		for (String password : new String[] {"alpha1", ""}) {
			ActivitySetMatchPassword screen = start(ActivitySetMatchPassword.class,
					new Intent(Fixtures.app(), ActivitySetMatchPassword.class).putExtra("matchuuid", alpha));
			((EditText) screen.findViewById(R.id.password)).setText(password);
			((EditText) screen.findViewById(R.id.confirm)).setText(password);
			screen.findViewById(R.id.submit).performClick();
			if (password.isEmpty())
				answer(DialogInterface.BUTTON_POSITIVE);
			settle();
			assertEquals(!password.isEmpty(), MatchMGR.loadMatch(alpha).secure);
			assertEquals(MatchMGR.md5(password + alpha), MatchMGR.loadMatch(alpha).signalHash);
		}
		// A secure match made here is edited with its own password, whether current or not.
		new File(MatchMGR.MatchesFilesDir + bravo.matchID + "/" + MatchMGR.createdOnThisDeviceFile).createNewFile();
		String[] current = {alpha, bravo.matchID};
		// First with Alpha current, then with the other match current. The form must show the
		// secure match's own password both times.
		for (int i = 0; i < current.length; i++) {
			Fixtures.app().setNewDefault(MatchMGR.allMatchIDs.indexOf(current[i]));
			list = matchList();
			list.editMatch(MatchMGR.allMatchIDs.indexOf(bravo.matchID));
			form = next(list, ActivityModifyMatch.class);
			assertTrue(((ToggleButton) form.findViewById(R.id.secureMatchToggle)).isChecked());
			assertEquals("bravo123", ((EditText) form.findViewById(R.id.pass)).getText().toString());
			ScoringJobsTest.pressBack(form);
			assertTrue(form.isFinishing());
			list.editMatch(MatchMGR.allMatchIDs.indexOf(bravo.matchID));
			form = next(list, ActivityModifyMatch.class);
			((EditText) form.findViewById(R.id.matchName)).setText("Bravo " + i);
			form.findViewById(R.id.save).performClick();
			assertTrue(MatchMGR.loadMatch(bravo.matchID).secure);
			// Renaming must keep the secure flag and the stored hash.
			assertEquals(MatchMGR.md5("bravo123" + bravo.matchID), MatchMGR.loadMatch(bravo.matchID).signalHash);
		}
		restart();
		// The second pass made this match the default, so it is current after the restart.
		assertEquals(bravo.matchID, MatchMGR.currentMatch.matchID);
		assertTrue(MatchMGR.currentMatch.secure);
		assertEquals(MatchMGR.md5("bravo123" + bravo.matchID), MatchMGR.currentMatch.signalHash);
		// Requires the manifest to mark ActivitySetMatchPassword as exported.
		assertTrue(Fixtures.app().getPackageManager().getActivityInfo(
				new ComponentName(Fixtures.app(), ActivitySetMatchPassword.class), 0).exported);
	}

	@Test
	public void restartReadsMatchesShootersStagesAndScoresBack() throws Exception {
		Match m = Fixtures.match("Kept", Match.matchType.Time_Plus);
		Shooter s = Fixtures.shooter("Doc Holliday", "123", "Duelist", 1);
		Fixtures.stage("Stage 1", 10, 5);
		StageScore score = Fixtures.score(0, s, 25.5, 1, 0);
		score.bonusTargetHits = 1;
		// The bonus hit is set after score() saved, so the scores are written again.
		MatchMGR.currentMatch.writeMatchScoresAtomic();
		// A match folder holding a zero-length match_def.json.
		File empty = new File(MatchMGR.MatchesFilesDir + "empty/match_def.json");
		empty.getParentFile().mkdirs();
		empty.createNewFile();
		// Reading the name of the empty file runs on a daemon thread, joined for at most 5 s. The
		// thread must have ended by then, not hung.
		Thread naming = new Thread(() -> Match.getNameOfMatch("empty"));
		naming.setDaemon(true);
		naming.start();
		naming.join(5000);
		assertFalse(naming.isAlive());
		restart();
		assertEquals(2, MatchMGR.allMatchIDs.size());
		assertEquals(m.matchID, MatchMGR.currentMatch.matchID);
		StageScore back = MatchMGR.currentMatch.matchStages.get(0).stageScores.get(0);
		assertEquals("Doc Holliday", back.shooter.alias);
		assertEquals(StageScore.StageScoreStatus.StageStat_Ready, back.status);
		// Expected as 25.5 + 5 − 5, from the one miss and the one hit on the stage's 5-point bonus
		// target.
		assertEquals(25.5 + 5 - 5, back.totalTime, 0.001);
	}
}
