package com.alvatec.aces;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The other app instance of SyncJobsTest, run in a JVM of its own by JUnitCore. It prints its sync
 * code, then reads commands from stdin: "plain" or "secure" make a new current match to serve,
 * "change" renames it and changes a shooter and a score of it. It exits when stdin closes or after -Dsync.stay
 * seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPeer {

	@Test
	public void serve() throws Exception {
		MatchMGR app = Fixtures.app();
		SyncJobsTest.wifi(System.getProperty("sync.ip", "127.0.0.1"));
		app.updateDeviceName("Peer Device");
		TextView code = new TextView(app);
		MatchMGR.getDeviceCode(app, code, null);
		System.out.println("SYNCCODE " + code.getText().toString().substring(13));
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(Long.getLong("sync.stay", 600) * 1000);
			} catch (InterruptedException e) {
			}
			System.exit(0);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Match m = null;
		Shooter kid = null;
		for (String line; (line = in.readLine()) != null; System.out.println("DONE " + line)) {
			if (line.startsWith("change")) {
				kid.alias = "Kid Curry";
				kid.profileModified = kid.globalModified = MatchMGR.getCurrentTimeGMT();
				m.matchName = "Peer Final";
				m.matchModified = MatchMGR.getCurrentTimeGMT();
				m.writeMatchDefAtomic();
				StageScore score = m.matchStages.get(0).stageScores.get(1);
				score.rawTime = 19.25;
				score.modifiedDate = MatchMGR.getCurrentTimeGMT();
				m.writeMatchScoresAtomic();
				continue;
			}
			m = Fixtures.match("Peer Match", Match.matchType.Time_Plus);
			if (line.startsWith("secure")) {
				m.secure = true;
				m.signalHash = MatchMGR.md5("pw" + m.matchID);
			}
			kid = Fixtures.shooter("Kid", "101", "Duelist", 1);
			Shooter belle = Fixtures.shooter("Belle", "102", "Lady Duelist", 1);
			Fixtures.stage("Saloon", 10);
			Fixtures.stage("Bank", 10, 5);
			Fixtures.score(0, kid, 20.5, 1, 0);
			Fixtures.score(0, belle, 22, 0, 0);
			Fixtures.score(1, kid, 18, 0, 1);
		}
	}
}
