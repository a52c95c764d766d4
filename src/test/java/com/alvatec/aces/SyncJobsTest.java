/*
 * Tests device sync against a second copy of the app started as a separate JVM that runs SyncPeer
 * through JUnitCore. This side writes numbered commands to the peer's standard input and reads its
 * replies by polling the log file that its output goes to. The process, its sync code and the
 * command counter are static, so one peer serves every test in the class. Tests drive
 * ActivityManualDeviceSync and raw sockets against the peer, and the last two call
 * MatchMGR.newSyncImportedMatch directly with an edited copy of a local match to check the
 * field-by-field merge and its counters.
 */
package com.alvatec.aces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Device sync between this app and a second instance in another JVM (SyncPeer), over 127.0.0.1.
 * The scan is tested by SyncScan, inside the network namespaces of scripts/sync-scan.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	/**
	 * Null until the first peer() call starts the process; peer() uses this to launch it only
	 * once.
	 */
	private static Process peer;
	/**
	 * The peer's sync code, read once from its SYNCCODE line.
	 */
	private static String peerCode;
	/**
	 * Counts commands sent; the count is appended to each command so every DONE marker in the log
	 * is unique.
	 */
	private static int commands;
	/**
	 * The peer's combined standard output and error, which waitForPeer scans.
	 */
	private static final File peerLog = new File("target/sync-peer.log");

	/**
	 * Fakes the Wi-Fi connection info with the given address and a network name; the app builds
	 * its sync code and Wi-Fi label from these.
	 */
	static void wifi(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(info).setSSID("AcesNet");
		shadowOf((WifiManager) Fixtures.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@Before
	public void setUp() throws Exception {
		// Every test starts with the loopback address as this device's Wi-Fi address.
		wifi("127.0.0.1");
	}

	/** True only inside scripts/sync-scan.sh's namespace, where lo and aces0 are the only interfaces. */
	static boolean inOwnNamespace() throws Exception {
		// Names are sorted so the comparison does not depend on the order in which the system
		// lists interfaces.
		List<String> names = new ArrayList<String>();
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			names.add(i.getName());
		Collections.sort(names);
		return names.equals(Arrays.asList("aces0", "lo"));
	}

	/** Starts the other instance once per class (it ends when this JVM does), then has it run the command. */
	static void peer(String command) throws Exception {
		if (peer == null) {
			List<String> cmd = new ArrayList<String>();
			if (inOwnNamespace())
				cmd.addAll(Arrays.asList("nsenter", "--net=" + System.getenv("ACES_PEER_NET")));
			cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"-Dsync.ip=" + (inOwnNamespace() ? "10.9.9.2" : "127.0.0.1")));
			// Robolectric system properties are copied so the peer runs with the same
			// configuration.
			for (String key : System.getProperties().stringPropertyNames())
				if (key.startsWith("robolectric."))
					cmd.add("-D" + key + "=" + System.getProperty(key));
			cmd.addAll(Arrays.asList("org.junit.runner.JUnitCore", SyncPeer.class.getName()));
			// Output and errors both go to one log file, the only channel back from the peer.
			peer = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(peerLog).start();
			// waitForPeer returns the line from the marker onward, and "SYNCCODE " is 9
			// characters, so substring(9) leaves just the code.
			peerCode = waitForPeer("SYNCCODE ").substring(9);
		}
		// The command becomes e.g. "plain 1", then "change 2"; because waitForPeer rescans the
		// whole log from the top, an unnumbered repeat would match the DONE line of an earlier
		// run.
		command += " " + ++commands;
		peer.getOutputStream().write((command + "\n").getBytes());
		peer.getOutputStream().flush();
		// Blocks until the peer reports it has finished this exact command.
		waitForPeer("DONE " + command);
	}

	private static String waitForPeer(String marker) throws Exception {
		// Polls for up to 240000 ms (four minutes), rereading the whole file every 200 ms, and
		// stops early once the peer process has exited.
		long end = System.currentTimeMillis() + 240000;
		while (System.currentTimeMillis() < end && peer.isAlive()) {
			for (String line : Files.readAllLines(peerLog.toPath()))
				if (line.contains(marker))
					return line.substring(line.indexOf(marker));
			Thread.sleep(200);
		}
		// On timeout or exit, the failure message carries the full log.
		throw new AssertionError("peer did not print " + marker + ": " + new String(Files.readAllBytes(peerLog.toPath())));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityManualDeviceSync screen() {
		// Each call builds a fresh sync screen through create, start and resume.
		return Robolectric.buildActivity(ActivityManualDeviceSync.class).setup().get();
	}

	/**
	 * Enters the code and taps sync, then idles so the dialog or result lists it produces are in
	 * place.
	 */
	private static void sync(Activity a, String code) {
		((EditText) a.findViewById(R.id.otherDeviceName)).setText(code);
		a.findViewById(R.id.syncWithOtherDevice).performClick();
		idle();
	}

	/** Has the other instance make its match, then types its sync code here. */
	private static ActivityManualDeviceSync syncWithPeer(String match) throws Exception {
		peer(match);
		ActivityManualDeviceSync a = screen();
		sync(a, peerCode);
		return a;
	}

	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Collects every TextView's text depth-first, parent before children and in child order, so
	 * assertEquals on the list checks both content and order.
	 */
	private static List<String> texts(View v) {
		List<String> found = new ArrayList<String>();
		if (v instanceof TextView)
			found.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return found;
	}

	/** Presses the list's "Apply Changes" button. */
	private static void apply(Activity a, int list) {
		// Follows the last child at each level down to a leaf; the tests rely on that leaf being
		// the "Apply Changes" button, which texts() lists last.
		View v = a.findViewById(list);
		while (v instanceof ViewGroup)
			v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
		v.performClick();
		idle();
	}

	/** "Apply Changes" for the match, then for the scores. */
	private static void applyBoth(Activity a) {
		apply(a, R.id.matchSync);
		apply(a, R.id.matchSync2);
	}

	private static void password(String typed) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the latest dialog is the password prompt, whose content view is the
		// EditText filled below.
		assertEquals("Password Required", shadowOf(d).getTitle());
		((EditText) shadowOf(d).getView()).setText(typed);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static double time(int stage, String alias) {
		// Finds the score on the stage by shooter alias; -1 means that alias has no score there.
		for (StageScore score : MatchMGR.currentMatch.matchStages.get(stage).stageScores)
			if (score.shooter.alias.equals(alias))
				return score.rawTime;
		return -1;
	}

	@Test
	public void footerShowsSyncCodeAndWifiName() {
		Activity a = Robolectric.buildActivity(ActivityMatch.class).setup().get();
		int[] portIP = new int[3];
		// substring(13) skips the label text ahead of the code; the parse must succeed, and its
		// first value is the port the sync server actually bound.
		assertTrue(NumberUtils.parseSyncCode(portIP, ((TextView) a.findViewById(R.id.deviceSyncCode)).getText().toString().substring(13)));
		assertArrayEquals(new int[] {MatchMGR.actualPort, 0, 1}, portIP);
		assertEquals("Wi-Fi: AcesNet", ((TextView) a.findViewById(R.id.deviceSSID)).getText().toString());
	}

	@Test
	public void renameIsKeptAndSentToPeers() throws Exception {
		ActivityManualDeviceSync a = screen();
		EditText name = (EditText) a.findViewById(R.id.setDeviceName);
		// An empty name is refused with the Invalid Device Name dialog.
		name.setText("");
		a.findViewById(R.id.updateDeviceName).performClick();
		idle();
		assertEquals("Invalid Device Name", title());
		name.setText("Range Officer");
		a.findViewById(R.id.updateDeviceName).performClick();
		assertEquals("Updated", title());
		// init reloads the stored name, showing the rename was saved.
		Fixtures.app().init(Fixtures.app());
		assertEquals("Range Officer", MatchMGR.deviceName);
		ServerSocket listener = MatchMGR.syncServer.socketListener;
		// The restart runs on its own thread; the loop waits up to 100 × 50 ms = 5 s for
		// socketListener to be replaced, so the server is listening again.
		new Thread(MatchMGR.syncServer::restart).start();
		for (int i = 0; i < 100 && MatchMGR.syncServer.socketListener == listener; i++)
			Thread.sleep(50);
		Socket so = new Socket("127.0.0.1", MatchMGR.actualPort);
		// A handshake sent to this device's own server is answered with the device name, which
		// listenMessage hands to the screen's found-devices list.
		SocketActions.sendMessage(MatchMGR.InitHandshake, so, -1);
		SocketActions.listenMessage(so, a);
		so.close();
		idle();
		assertEquals("Range Officer", ((ListView) a.findViewById(R.id.foundDevicesList)).getAdapter().getItem(0));
	}

	@Test
	public void syncByCodeBringsTheOtherMatchOver() throws Exception {
		// The peer builds a match on command "plain" before the screen opens.
		peer("plain");
		ActivityManualDeviceSync a = screen();
		int[] portIP = new int[3];
		NumberUtils.parseSyncCode(portIP, peerCode);
		Socket so = new Socket("127.0.0.1", portIP[0]);
		// Asks the peer for match ID 0 over a raw socket; listenMessage must return false.
		SocketActions.sendMessage(MatchMGR.RequestMatch, so, 0);
		assertFalse("a match the other device lacks is not answered with another", SocketActions.listenMessage(so, a));
		sync(a, "12G4");
		assertEquals("Invalid Sync Code", title());
		// Binding port 0 gets a free port, and closing it leaves a port that nothing listens on.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// integerToHexString(port, 4) writes that port as four hex digits after "0001", giving a
		// well-formed code that reaches no device.
		sync(a, "0001" + NumberUtils.integerToHexString(closed.getLocalPort(), 4));
		assertEquals("Other Device Not Found", title());
		sync(a, peerCode);
		// A valid code lists the differences before anything is applied.
		assertTrue(texts(a.findViewById(R.id.matchSync)).containsAll(Arrays.asList("2 New Shooter(s)", "2 New Stage(s)", "Apply Changes")));
		assertEquals(Arrays.asList("3 New Score(s)", "Apply Changes"), texts(a.findViewById(R.id.matchSync2)));
		// Applying both lists imports the peer's match as a second match and makes it current.
		applyBoth(a);
		assertEquals("Peer Match", MatchMGR.currentMatch.matchName);
		assertEquals(2, MatchMGR.allMatchIDs.size());
		assertEquals(20.5, time(0, "Kid"), 0);
		assertEquals(18, time(1, "Kid"), 0);
	}

	@Test
	public void syncAgainListsAndMergesOnlyTheChanges() throws Exception {
		// The first sync imports the plain match; after the peer runs "change", a second sync
		// lists only what differs.
		ActivityManualDeviceSync a = syncWithPeer("plain");
		applyBoth(a);
		peer("change");
		a = screen();
		sync(a, peerCode);
		assertEquals(Arrays.asList("Match Name Modified", "1 Shooter(s) Modified", "Apply Changes"), texts(a.findViewById(R.id.matchSync)));
		assertEquals(Arrays.asList("1 Scores Modified", "Apply Changes"), texts(a.findViewById(R.id.matchSync2)));
		applyBoth(a);
		// The new name is read from allMatchNames at the current match's index.
		assertEquals("Peer Final", MatchMGR.allMatchNames.get(MatchMGR.currMatchIndex));
		assertEquals(20.5, time(0, "Kid Curry"), 0);
		assertEquals(19.25, time(0, "Belle"), 0);
		assertEquals(2, MatchMGR.currentMatch.allShooters().size());
	}

	@Test
	public void secureMatchNeedsThePassword() throws Exception {
		// The peer builds a password-protected match, and each Apply asks for the password.
		ActivityManualDeviceSync a = syncWithPeer("secure");
		int matches = MatchMGR.allMatchIDs.size();
		apply(a, R.id.matchSync);
		password("wrong");
		// A wrong password imports nothing.
		assertEquals(matches, MatchMGR.allMatchIDs.size());
		apply(a, R.id.matchSync);
		password("pw");
		apply(a, R.id.matchSync2);
		password("wrong");
		// A wrong password on the scores list leaves the imported stage without scores.
		assertEquals(0, MatchMGR.currentMatch.matchStages.get(0).stageScores.size());
		apply(a, R.id.matchSync2);
		password("pw");
		assertEquals(22, time(0, "Belle"), 0);
	}

	@Test
	public void versionMismatchShowsOnTheLiveTabsOnly() {
		ActivityController<ActivityTabs> old = Robolectric.buildActivity(ActivityTabs.class).setup();
		// The first tabs activity is destroyed before the broadcast reaches a second, live one.
		old.pause().stop().destroy();
		Robolectric.buildActivity(ActivityTabs.class).setup();
		LocalBroadcastManager.getInstance(Fixtures.app()).sendBroadcast(
				new Intent("error").putExtra("type", "error").putExtra("errorMessage", "Version Mismatch"));
		idle();
		assertEquals("Version Mismatch", title());
		// No shown dialog may belong to the destroyed activity; getBaseContext unwraps each
		// dialog's context to the activity it was built on.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNotSame(old.get(), ((ContextWrapper) d.getContext()).getBaseContext());
	}

	private static Match localCopy() throws Exception {
		// Builds a local match with two shooters, one stage and one score, and returns it as
		// loaded from disk; the tests edit it and import it as the incoming match.
		Fixtures.match("Local", Match.matchType.Time_Plus);
		Shooter kid = Fixtures.shooter("Kid", "101", "Duelist", 1);
		Fixtures.shooter("Belle", "102", "Lady Duelist", 2);
		Fixtures.stage("Saloon", 10);
		Fixtures.score(0, kid, 20, 0, 0);
		return MatchMGR.loadMatch(MatchMGR.currentMatch.matchID);
	}

	private static Date later(Date d, int minutes) {
		// The long literal makes the product a long; later(d, -1) gives a date one minute before
		// d.
		return new Date(d.getTime() + minutes * 60000L);
	}

	@Test
	public void mergeTakesTheNewerOfEachField() throws Exception {
		Match theirs = localCopy();
		theirs.matchName = "Renamed";
		// Each field group has its own modified date: the name and posse are made a minute newer,
		// the first name and misses a minute older.
		theirs.matchModified = later(theirs.matchModified, 1);
		Shooter kid = theirs.allShooters().get(0);
		kid.posse = 3;
		kid.posseModified = later(kid.posseModified, 1);
		kid.firstName = "Older";
		kid.profileModified = later(kid.profileModified, -1);
		StageScore score = theirs.matchStages.get(0).stageScores.get(0);
		score.misses = 4;
		score.modifiedDate = later(score.modifiedDate, -1);
		// Merges the edited match with the current one into MatchMGR.newMatchScores and counts the
		// differences in MatchMGR.updates.
		MatchMGR.newSyncImportedMatch(theirs);
		Shooter merged = MatchMGR.newMatchScores.allShooters().get(0);
		assertEquals(3, merged.posse);
		// The older first name loses, so the local empty value stays.
		assertEquals("", merged.firstName);
		assertEquals(0, MatchMGR.newMatchScores.matchStages.get(0).stageScores.get(0).misses);
		assertEquals("Renamed", MatchMGR.newMatchScores.matchName);
		assertTrue(MatchMGR.updates.matchNameChanged);
		// Only the posse change counts, so one shooter is changed and no score.
		assertEquals(1, MatchMGR.updates.numShootersChanged);
		assertEquals(0, MatchMGR.updates.numScoresChanged);
	}

	@Test
	public void mergeCountsNewChangedAndDeleted() throws Exception {
		Match theirs = localCopy();
		Shooter belle = theirs.allShooters().get(1);
		belle.deleted = true;
		// A newer deletedModified makes the incoming deletion win.
		belle.deletedModified = later(belle.deletedModified, 1);
		Shooter doc = new Shooter(2);
		doc.alias = "Doc";
		doc.sassNumber = "103";
		doc.checkForNullTimeStamps();
		theirs.allShooters().add(doc);
		Stage stage = theirs.matchStages.get(0);
		stage.stageScores.get(0).rawTime = 21;
		stage.stageScores.get(0).misses = 1;
		stage.stageScores.get(0).modifiedDate = later(stage.stageScores.get(0).modifiedDate, 1);
		// The new score has null as its first argument and the new shooter's computed UUID as its
		// ID.
		StageScore docScore = new StageScore(null, doc.calculateShooterUUID());
		docScore.rawTime = 30;
		stage.stageScores.add(docScore);
		MatchMGR.newSyncImportedMatch(theirs);
		assertEquals(1, MatchMGR.updates.numNewShooters);
		assertEquals(1, MatchMGR.updates.numNewDelShooters);
		assertEquals(0, MatchMGR.updates.numShootersChanged);
		assertEquals(1, MatchMGR.updates.numNewScores);
		assertEquals(1, MatchMGR.updates.numScoresChanged);
		// 21 raw seconds and one miss give the expected total of 26.
		assertEquals(26, MatchMGR.newMatchScores.matchStages.get(0).stageScores.get(0).totalTime, 0);
		// A null import sets syncError and clears newMatchScores.
		MatchMGR.newSyncImportedMatch(null);
		assertTrue(MatchMGR.syncError);
		assertNull(MatchMGR.newMatchScores);
	}
}
