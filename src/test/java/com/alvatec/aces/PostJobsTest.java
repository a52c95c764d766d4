/*
 * Tests posting match results from ActivityResultsList to a results service that runs as a
 * separate Java process on a free loopback port. Each test gets a fresh clubs file and a store
 * folder, and the service writes what it receives into that folder. Before every test the service
 * is started and must report "listening", MatchMGR.acesApiUrl is pointed at it, and AsyncTask work
 * runs inline. The post helper fills in the Post form and returns the title of the dialog that
 * follows. The tests then read the files stored under store/<matchID>/.
 */
package com.alvatec.aces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Posting results from ActivityResultsList to the stand-in results service (stubs/ResultsService.java). */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

	/**
	 * Gives each test its own clubs file and store folder, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Process service;
	/**
	 * Folder handed to the service; stored() reads the files it writes under a subfolder named
	 * after the match id.
	 */
	private File store;

	@Before
	public void startService() throws Exception {
		File clubs = tmp.newFile("clubs.txt");
		// Club 1001 is the only entry; the tests use "secret" as its password and "guess" as a
		// wrong one.
		Files.write(clubs.toPath(), "1001 secret\n".getBytes());
		store = tmp.newFolder("store");
		// Port 0 lets the OS choose a free loopback port; the socket is closed so the service can
		// bind that port itself.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = free.getLocalPort();
		free.close();
		// Runs the service source file with the running JVM's java launcher, passing the port,
		// clubs path and store path; stderr is merged into stdout so the readLine below sees any
		// startup error too.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ResultsService.java",
				"" + port, clubs.getPath(), store.getPath()).redirectErrorStream(true).start();
		// Blocks until the service prints its first line, so no post is sent before it accepts
		// connections.
		assertTrue(new BufferedReader(new InputStreamReader(service.getInputStream())).readLine().contains("listening"));
		MatchMGR.acesApiUrl = "http://127.0.0.1:" + port + "/api";
		// Runs AsyncTask work on the calling thread, so a post has finished by the time the
		// Continue click and idle() return.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() {
		service.destroy();
	}

	/** The first match, made on this device and in creation mode, with one scored shooter. */
	private Match scoredMatch() throws Exception {
		Shooter s = Fixtures.shooter("Kid Colt", "1234", "Duelist", 1);
		Fixtures.stage("Stage 1", 10);
		Fixtures.score(0, s, 21.5, 1, 0);
		return MatchMGR.currentMatch;
	}

	/** Opens the Post form, types the club (and the password when the form asks), sets the toggles and continues. */
	private String post(String club, String password, boolean... toggles) {
		// A new activity each call, so every post starts from a freshly opened form.
		ActivityResultsList list = Robolectric.buildActivity(ActivityResultsList.class).setup().get();
		list.findViewById(R.id.postToACES).performClick();
		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		// Views are collected depth-first in layout order, so edits.get(0) is the club field and
		// toggles are indexed in on-screen order.
		List<View> views = views(form.getWindow().getDecorView(), new ArrayList<View>());
		List<EditText> edits = new ArrayList<EditText>();
		List<ToggleButton> toggleButtons = new ArrayList<ToggleButton>();
		for (View v : views)
			if (v instanceof ToggleButton)
				toggleButtons.add((ToggleButton) v);
			else if (v instanceof EditText)
				edits.add((EditText) v);
		edits.get(0).setText(club);
		// The form has four edit fields only when it asks for a password; callers pass null when
		// the match already has one, as after Match.setPassword.
		assertEquals(password != null, edits.size() == 4);
		if (password != null)
			edits.get(1).setText(password);
		// Each toggles[i] is the wanted end state, so a toggle is clicked only when it differs;
		// toggles past the array keep their defaults.
		for (int i = 0; i < toggles.length; i++)
			if (toggleButtons.get(i).isChecked() != toggles[i])
				toggleButtons.get(i).performClick();
		for (View v : views)
			if (v instanceof Button && ((Button) v).getText().toString().equals("Continue"))
				v.performClick();
		// Drains the main looper so the dialog posted after the request shows up.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the form is still the latest dialog (a blank club is refused with a
		// toast); otherwise returns the next dialog's title, such as "Success", "Invalid
		// Password", "No Connection" or "Error #103".
		return ShadowDialog.getLatestDialog() == form ? null : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	/**
	 * Pre-order walk: each view is added before its children, all into the list passed in, which
	 * is also returned.
	 */
	private static List<View> views(View v, List<View> into) {
		into.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	private String stored(Match m, String name) {
		return FileUtils.fileToString(new File(store, m.matchID + "/" + name).getPath());
	}

	@Test
	public void postScoredMatchWithItsPassword() throws Exception {
		Match m = scoredMatch();
		Match.setPassword(m.matchID, "secret");
		assertTrue(m.isMatchCreationMode());

		assertEquals("Success", post("1001", null));
		assertTrue(stored(m, "matchdata.json").contains("\"match_id\":\"" + m.matchID + "\""));
		assertTrue(stored(m, "matchdata.json").contains("\"match_scores\""));
		assertTrue(stored(m, "post.txt").contains("matchname=New Match\n"));
		// Checks MatchMGR.currentMatch rather than m, so a successful post must leave the current
		// match out of creation mode.
		assertFalse(MatchMGR.currentMatch.isMatchCreationMode());
	}

	@Test
	public void wrongPasswordBlankClubAndNoService() throws Exception {
		// This match has no stored password, so the form asks for one on every post below.
		Match m = Fixtures.match("Visiting Match", Match.matchType.Time_Plus);
		assertEquals("Invalid Password", post("1001", "guess"));
		assertEquals(null, post("", "secret"));
		assertEquals("Club ID cannot be blank.", ShadowToast.getTextOfLatestToast());
		service.destroy();
		// Waits until the process has exited, so the next post fails to connect instead of racing
		// the shutdown.
		service.waitFor();
		assertEquals("No Connection", post("1001", "secret"));
		// None of the three failed posts leaves a folder for the match in the store.
		assertFalse(new File(store, m.matchID).exists());
	}

	@Test
	public void togglesChooseThePostedReports() throws Exception {
		Match m = scoredMatch();
		Match.setPassword(m.matchID, "secret");
		// Toggle states are first on, second off, third on; results.json must still hold three
		// groups, each with exactly one report.
		assertEquals("Success", post("1001", null, true, false, true));
		JSONArray groups = new JSONArray(stored(m, "results.json"));
		assertEquals(3, groups.length());
		for (int g = 0; g < 3; g++)
			assertEquals(1, groups.getJSONObject(g).getJSONArray("reports").length());
	}

	@Test
	public void matchDataOfAnotherMatchIsRefused() throws Exception {
		Match m = Fixtures.match("Visiting Match", Match.matchType.Time_Plus);
		String def = MatchMGR.MatchesFilesDir + m.matchID + "/match_def.json";
		String text = FileUtils.fileToString(def);
		FileWriter out = new FileWriter(def);
		// Swaps every occurrence of the match id in match_def.json for a new UUID, so the match
		// data no longer carries this match's id.
		out.write(text.replace(m.matchID, MatchMGR.generateUUID()));
		out.close();
		assertEquals("Error #103", post("1001", "secret"));
		assertFalse(new File(store, m.matchID).exists());
	}
}
